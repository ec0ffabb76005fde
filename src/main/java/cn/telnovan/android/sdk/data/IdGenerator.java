package cn.telnovan.android.sdk.data;

/**
 * id生成器
 */
interface IdGenerator {
    /**
     * 生成一个唯一id
     * @return 唯一id
     */
    String generate();
}
