package cn.telnovan.android.sdk.net;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import cn.telnovan.android.sdk.TelnoVanOption;
import cn.telnovan.android.sdk.exception.NetworkException;
import cn.telnovan.android.sdk.sign.ParamSigner;

/**
 * Talks to the API server: signed POSTs whose body is the query string of the parameters and
 * their sign; the option's unique id is the secret.
 */
public final class UniqueIdClient {

    private final Context context;
    private final TelnoVanOption option;
    private final ParamSigner signer;

    public UniqueIdClient(Context context, TelnoVanOption option) {
        this.context = context;
        this.option = option;
        this.signer = new ParamSigner(option::getUniqueId);
    }

    /**
     * Asks the server whether it already knows this device.
     *
     * @return the server's reply
     */
    public JSONObject checkRegistration() {
        return post(false, new HashMap<String, String>());
    }

    /**
     * Sends the parameters with this device's android id, signed, to the di or the check URL.
     *
     * @return the server's reply
     * @throws NetworkException when the server can't be reached or its reply can't be read
     */
    public JSONObject post(boolean di, HashMap<String, String> params) {
        DeviceUtils.putIfNotEmpty(params, "android_id", DeviceInfo.getAndroidId(context));
        params.put("sign", signer.sign(params));
        try {
            HttpURLConnection connection = HttpUtil.openConnection(option.getApiUrl(di), "POST");
            OutputStream out = connection.getOutputStream();
            out.write(DeviceUtils.mapToQueryString(params).getBytes("UTF-8"));
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                reply.append(line);
            }
            reader.close();
            connection.disconnect();
            return new JSONObject(reply.toString());
        } catch (IOException | JSONException e) {
            throw new NetworkException(e);
        }
    }
}
