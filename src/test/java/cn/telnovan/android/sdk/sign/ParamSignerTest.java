/*
 * Checks ParamSigner's signature: 32 characters long, the same whatever the key order and with
 * empty values left out, and changed by the secret or by any value.
 */
package cn.telnovan.android.sdk.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParamSignerTest {

    @Test
    public void signIgnoresOrderAndEmptyValuesAndDependsOnTheSecret() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("android_id", "a1b2c3d4e5f60718");
        // A value with characters that URL encoding changes, a space among them.
        params.put("data", "H4sI+/= a");
        Map<String, Object> reversed = new LinkedHashMap<String, Object>();
        reversed.put("data", "H4sI+/= a");
        // An empty value that must leave the signature unchanged.
        reversed.put("empty", "");
        reversed.put("android_id", "a1b2c3d4e5f60718");

        // The supplier passed in gives the secret the signature depends on.
        String signed = new ParamSigner(() -> "app-1").sign(params);

        assertEquals(32, signed.length());
        assertEquals(signed, new ParamSigner(() -> "app-1").sign(reversed));
        assertNotEquals(signed, new ParamSigner(() -> "app-2").sign(params));
        // a signer made without a secret signs with an empty one
        assertEquals(new ParamSigner(() -> "").sign(params), new ParamSigner().sign(params));
        params.put("data", "H4sI+/= b");
        assertNotEquals(signed, new ParamSigner(() -> "app-1").sign(params));
    }
}
