/*
 * Builds ids from T, the current epoch milliseconds, the digit 1, and a random ten-digit number.
 */
package cn.telnovan.android.sdk.data;

final class IdGeneratorImpl implements IdGenerator {
    private static final String prefix = "T";
    private static final String suffix = "1";

    static IdGenerator create() {
        return new IdGeneratorImpl();
    }

    private IdGeneratorImpl(){}

    @Override public final String generate() {
        return prefix + System.currentTimeMillis() +
                suffix + randomTenDigitNumber();
    }

    private static long randomTenDigitNumber() {
        double radix = 9;
        double power = 9;

        // Math.random() times 9e9 plus 1e9 spans 1000000000 to 9999999999, always ten digits; for
        // example, 0.5 gives 5500000000.
        return (long) (Math.random() * radix * Math.pow(10, power)) + (long) Math.pow(10, power);
    }
}
