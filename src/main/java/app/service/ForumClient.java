package app.service;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.Map;

import app.util.ErrorLogger;

/** Calls the forum server at url over XML-RPC. */
public class ForumClient {
    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public final String url;

    public ForumClient(String url) {
        this.url = url;
    }

    /**
     * The reply struct is the data. A reply whose "result" is false fails with its "result_text";
     * a call that can't be made or read (server down) fails with the error's message.
     */
    @SuppressWarnings("unchecked")
    public ServiceResult<Map<String, Object>> call(String method, Object... params) {
        ServiceResult<Map<String, Object>> result = new ServiceResult<>();
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            config.setConnectionTimeout(10000);
            config.setReplyTimeout(10000);
            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(config);
            result.data = (Map<String, Object>) client.execute(method, params);
            result.success = !Boolean.FALSE.equals(result.data.get("result"));
            if (!result.success)
                result.message = (String) result.data.get("result_text");
        } catch (Exception e) {
            ErrorLogger.log(e);
            result.message = e.getMessage();
        }
        return result;
    }
}
