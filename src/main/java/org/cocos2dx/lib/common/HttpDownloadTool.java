/*
 * Turns JSON download requests from the script side into OkHttp calls and reports the outcomes
 * back to the script. Each public entry parses the request string and takes its tag. It then
 * passes the parsed object to a private worker, which builds the request and enqueues it on one of
 * two shared clients that are built on first use. Once a call is enqueued, results arrive through
 * sendMessageToLua from OkHttp's callback thread. Progress and success use status 1 and failure
 * uses -1, and a funcName field inside the JSON message tells them apart. Data requests return the
 * body as text or Base64 in the data argument; file requests stream into a temp file, rename it
 * into place and return its absolute path.
 */
package org.cocos2dx.lib.common;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lib.classes.BadamBaseActivity;
import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so both clients and mContext are shared by every caller for the life of
 * the process.
 */
public class HttpDownloadTool {

    /**
     * Set from the first entry call only; activities passed in later calls never replace it.
     */
    private static BadamBaseActivity mContext;
    /**
     * Built on the first data request and reused for all later ones, so that first request's
     * timeout fixes the connect and read timeouts for every later data request.
     */
    private static OkHttpClient downloadDataClient;
    /**
     * Built and shared in the same way for file downloads, but only a connect timeout is set, so
     * reads use OkHttp's default read timeout.
     */
    private static OkHttpClient downloadFileClient;

    // 强制解析为utf8或者原始二进制，默认根据服务器返回包里的content-type字段判断数据类型
    // 如果FORCE_DATA_TYPE_NONE，那么如果服务器返回的是text、json、xml，就会解析为字符串，否则解析为二进制
    // 如果FORCE_DATA_TYPE_UTF8，那么不管是什么类型的数据，都会强制转换为字符串，如果遇到乱码的情况的话，强制建议为FORCE_DATA_TYPE_BINARY
    // 如果FORCE_DATA_TYPE_BINARY，那么不管是什么类型的数据，都会强制转换为二进制
    private static int FORCE_DATA_TYPE_NONE = 0;
    private static int FORCE_DATA_TYPE_UTF8 = 1;
    /**
     * The code only ever tests for 0 and 1: in the text branch any value other than those two, not
     * just -1, gives Base64, and in the non-text branch everything except 1 does.
     */
    private static int FORCE_DATA_TYPE_BINARY = -1;


    /**
     * Single exit to the script side; every progress, success and failure report in this class
     * passes through here with the caller's tag, a status, a JSON message string and a data
     * string.
     */
    private static void sendMessageToLua(String tag, int status, String msg, String data) {
        CommonInterfaces.sendMessageToLua(tag, status, msg, data);
    }

    // 注意，这个函数内部可能抛异常，由调用方捕获
    private static boolean httpDownloadDataSafe(final String tag, final JSONObject param) throws Exception{
        // Missing keys fall back to defaults, so an absent url becomes an empty string; it only
        // fails when it is set on the builder, and the entry point then reports that as a failure
        // under the tag.
        final String url = param.optString("url", "");
        // Only POST gets a body; any other value, such as PUT or DELETE, takes the GET branch
        // below.
        final String method = param.optString("method", "get").toUpperCase();
        String params = param.optString("params", "");
        String header = param.optString("header", "");
        final int forceDataType = param.optInt("forceDataType", FORCE_DATA_TYPE_NONE);
        // 控制进度回调的频率，表示百分比，间隔一个多少百分比，才进行进度回调
        final int step = param.optInt("step", 1);
        // 控制进度回调的频率，表示毫秒级，间隔毫秒数大于多少毫秒才允许进行回调
        final int millisecStep = param.optInt("millisecStep", 100);


        // 请求start
        Request request = null;
        // 构建请求
        Request.Builder builder = new Request.Builder();
        // 实际请求的url，get请求时会拼接参数
        String requestUrl = url;

        if (method.equalsIgnoreCase("post")) {
            RequestBody body;
            try {
                // An empty or malformed header string also throws here and takes the same
                // text/plain default.
                JSONObject headerObj = new JSONObject(header);
                // Both "Content-Type" and "Content-type" set the body's type; with neither it falls
                // back to text/plain. The key is still copied into the request headers below.
                String contentType = headerObj.has("Content-Type") ? headerObj.getString("Content-Type") : headerObj.getString("Content-type");
                // The params string is sent unchanged as the body, whatever the content type says;
                // nothing is URL-encoded or converted for POST.
                body = RequestBody.create(MediaType.parse(contentType), params);
            } catch (Exception e) {
                // header中没有Content-type时使用默认的text/plain
                body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), params);
            }
            builder.post(body);
        } else {
            try {
                // For GET, params must be a JSON object; the default empty string or any non-JSON
                // value throws here, and the url is sent with no added query string.
                JSONObject paramsObj = new JSONObject(params);
                Iterator<String> keysIterator = paramsObj.keys();
                while(keysIterator.hasNext()) {
                    String paramName = keysIterator.next();
                    if (requestUrl.contains("?")) {
                        requestUrl = requestUrl + "&";
                    } else {
                        requestUrl = requestUrl + "?";
                    }
                    // Only the value is URL-encoded, with spaces turned into +; the key is
                    // inserted exactly as given.
                    requestUrl = requestUrl + paramName + "=" + URLEncoder.encode(paramsObj.optString(paramName, ""), "UTF-8");
                }
            } catch (Exception e) {
                // 特殊情况不携带参数
                e.printStackTrace();
            }
            builder.get();
        }
        // get或者post都是基于url请求，所以统一设置url
        builder.url(requestUrl);
        try {
            // Headers are applied after the body is chosen, so a POST's Content-Type serves both
            // as the body media type and as an explicit header. A malformed header string leaves
            // the request with no custom headers.
            JSONObject headerObj = new JSONObject(header);
            Iterator<String> keysIterator = headerObj.keys();
            while(keysIterator.hasNext()) {
                String key = keysIterator.next();
                builder.addHeader(key, headerObj.optString(key, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        request = builder.build();
        // 请求封装中间件
        if (downloadDataClient == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // 设置连接超时时间
            clientBuilder.connectTimeout(param.optInt("timeout", 30), TimeUnit.SECONDS);
            // 完成读操作超时时常
            clientBuilder.readTimeout(param.optInt("timeout", 30), TimeUnit.SECONDS);
            // 连接池最多保留5个空闲连接，1秒不活跃的连接会被移除
            ConnectionPool connectionPool = new ConnectionPool(5, 1, TimeUnit.SECONDS);
            // Idle connections are evicted after one second, so back-to-back requests can reuse a
            // connection while sporadic ones reconnect.
            clientBuilder.connectionPool(connectionPool);
            downloadDataClient = clientBuilder.build();
        }
        // 客户端请求
        Call call = downloadDataClient.newCall(request);
        // enqueue returns at once and the callbacks run later on an OkHttp worker thread, so this
        // method returns true before any result exists.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    JSONObject res = new JSONObject();
                    res.put("url", url);
                    res.put("funcName", "failure");
                    res.put("msg", "OKHTTP ON FAILURE, MESSAGE:" + TinyCommonTools.getSummaryFromThrowable(e));
                    sendMessageToLua(tag, -1, res.toString(), "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Reader reader = null;
                InputStream is = null;
                try {
                    // Non-2xx codes become a failure message through the catch below, so they
                    // never reach the success path. Their unread body is closed first.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new RuntimeException("OKHTTP NOT SUCCESSFUL, CODE:" + response.code());
                    }
                    StringBuilder data = new StringBuilder();
                    JSONObject res;
                    if (response.body() == null) {
                        throw new Exception("response body is empty");
                    }

                    res = new JSONObject();
                    // A missing header becomes EMPTY, which matches none of text, json or xml and
                    // so takes the binary side. Example: application/json; charset=utf-8 matches
                    // json, while image/png matches nothing.
                    String contentType = response.header("Content-Type", "EMPTY").toLowerCase();
                    boolean isText = contentType.contains("text");
                    if (isText || contentType.contains("json") || contentType.contains("xml")) {
                        // Inside the text branch, 0 streams text, 1 (checked last) also streams
                        // text, and any other value falls into the Base64 branch.
                        if (forceDataType == FORCE_DATA_TYPE_NONE) {
                            // 按照普通文本来
                            is = response.body().byteStream();
                            // 注意，这里UTF8是跟服务器的保持一致，一定要求服务器一定要是utf8编码
                            reader = new InputStreamReader(is, "UTF-8");
                            // 接受服务器数据
                            char[] buff = new char[1024 * 4];
                            long totalRecv = response.body().contentLength();
                            long currentRecv = 0;
                            int len;
                            int oldPercent = 0;
                            long oldCurrentTime = 0;
                            long currentTime;
                            while ((len = reader.read(buff, 0, buff.length)) != -1) {
                                data.append(buff, 0, len);
                                currentRecv = currentRecv + len;
                                // Example: totalRecv 20000 and currentRecv 4096 give 20 percent. A
                                // message goes out only once the percent has grown by at least
                                // step since the last report and more than millisecStep ms have
                                // passed.
                                int newPercent = (int) ((currentRecv * 1.0f / totalRecv) * 100);
                                currentTime = System.currentTimeMillis();
                                // oldCurrentTime starts at 0, so the time test passes for the
                                // first candidate and only the percent gate can hold back the
                                // first report.
                                if (newPercent - oldPercent >= step && currentTime - oldCurrentTime > millisecStep) {
                                    oldPercent = newPercent;
                                    oldCurrentTime = currentTime;
                                    JSONObject downloadRes = new JSONObject();
                                    downloadRes.put("url", url);
                                    downloadRes.put("funcName", "progress");
                                    downloadRes.put("msg", "progress");
                                    downloadRes.put("total", totalRecv);
                                    downloadRes.put("current", currentRecv);
                                    sendMessageToLua(tag, 1, downloadRes.toString(), "");
                                }
                            }
                            // A final 100 percent progress message is not guaranteed when the last
                            // chunk arrives within millisecStep of the previous report; the
                            // success message below is the completion signal.
                            res.put("isBase64Binary", false);
                        } else if (forceDataType != FORCE_DATA_TYPE_UTF8){
                            // 以base64格式回传
                            String binary = Base64.encodeToString(response.body().bytes(), Base64.DEFAULT);
                            data.append(binary);
                            res.put("isBase64Binary", true);
                        } else {
                            // 强制按utf8处理
                            is = response.body().byteStream();
                            // 注意，这里UTF8是跟服务器的保持一致，一定要求服务器一定要是utf8编码
                            reader = new InputStreamReader(is, "UTF-8");
                            // 接受服务器数据
                            char[] buff = new char[1024 * 4];
                            long totalRecv = response.body().contentLength();
                            long currentRecv = 0;
                            int len;
                            int oldPercent = 0;
                            long oldCurrentTime = 0;
                            long currentTime;
                            while ((len = reader.read(buff, 0, buff.length)) != -1) {
                                data.append(buff, 0, len);
                                currentRecv = currentRecv + len;
                                int newPercent = (int) ((currentRecv * 1.0f / totalRecv) * 100);
                                currentTime = System.currentTimeMillis();
                                if (newPercent - oldPercent >= step && currentTime - oldCurrentTime > millisecStep) {
                                    oldPercent = newPercent;
                                    oldCurrentTime = currentTime;
                                    JSONObject downloadRes = new JSONObject();
                                    downloadRes.put("url", url);
                                    downloadRes.put("funcName", "progress");
                                    downloadRes.put("msg", "progress");
                                    downloadRes.put("total", totalRecv);
                                    downloadRes.put("current", currentRecv);
                                    sendMessageToLua(tag, 1, downloadRes.toString(), "");
                                }
                            }
                            res.put("isBase64Binary", false);
                        }
                    } else {
                        // For non-text types only an explicit 1 produces a string; 0 (the default)
                        // and -1 both produce Base64.
                        if (forceDataType == FORCE_DATA_TYPE_UTF8) {
                            // 按照普通文本来
                            is = response.body().byteStream();
                            // 注意，这里UTF8是跟服务器的保持一致，一定要求服务器一定要是utf8编码
                            reader = new InputStreamReader(is, "UTF-8");
                            // 接受服务器数据
                            char[] buff = new char[1024 * 4];
                            long totalRecv = response.body().contentLength();
                            long currentRecv = 0;
                            int len;
                            int oldPercent = 0;
                            long oldCurrentTime = 0;
                            long currentTime;
                            while ((len = reader.read(buff, 0, buff.length)) != -1) {
                                data.append(buff, 0, len);
                                currentRecv = currentRecv + len;
                                int newPercent = (int) ((currentRecv * 1.0f / totalRecv) * 100);
                                currentTime = System.currentTimeMillis();
                                if (newPercent - oldPercent >= step && currentTime - oldCurrentTime > millisecStep) {
                                    oldPercent = newPercent;
                                    oldCurrentTime = currentTime;
                                    JSONObject downloadRes = new JSONObject();
                                    downloadRes.put("url", url);
                                    downloadRes.put("funcName", "progress");
                                    downloadRes.put("msg", "progress");
                                    downloadRes.put("total", totalRecv);
                                    downloadRes.put("current", currentRecv);
                                    sendMessageToLua(tag, 1, downloadRes.toString(), "");
                                }
                            }
                            res.put("isBase64Binary", false);
                        } else {
                            // 以base64格式回传
                            String binary = Base64.encodeToString(response.body().bytes(), Base64.DEFAULT);
                            data.append(binary);
                            res.put("isBase64Binary", true);
                        }
                    }
                    // url, funcName and msg sit next to the isBase64Binary flag set by whichever
                    // branch ran; the payload itself travels in the data argument, not in this
                    // JSON.
                    res.put("url", url);
                    res.put("funcName", "success");
                    res.put("msg", "success");
                    sendMessageToLua(tag, 1, res.toString(), "" + data.toString());
                } catch (Error error) {
                    error.printStackTrace();
                    try {
                        JSONObject res = new JSONObject();
                        res.put("url", url);
                        res.put("funcName", "failure");
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter writer = new PrintWriter(stringWriter);
                        error.printStackTrace(writer);
                        res.put("msg", "" + stringWriter.toString().substring(0, 100)); // 前100个字符就足够了
                        sendMessageToLua(tag, -1, res.toString(), "failure");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        JSONObject res = new JSONObject();
                        res.put("url", url);
                        res.put("funcName", "failure");
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter writer = new PrintWriter(stringWriter);
                        e.printStackTrace(writer);
                        res.put("msg", "" + stringWriter.toString().substring(0, 100)); // 前100个字符就足够了
                        sendMessageToLua(tag, -1, res.toString(), "failure");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } finally {//关闭流
                    // Both stay null on the Base64 paths, where bytes() consumes the body instead.
                    if (is != null) {
                        is.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        });
        // True only means the call was enqueued; success or failure is reported later through
        // sendMessageToLua.
        return true;
    }

    /**
     * Returns false only when requestData is not valid JSON, has no tag, or building or sending
     * the failure report throws. Every other problem is reported to the script under the tag, and
     * the method returns true.
     */
    public static boolean  httpDownloadData(final String requestData, BadamBaseActivity activity) {
        if (mContext == null) {
            mContext = activity;
        }
        try {
            // 成功解析请求
            JSONObject param = new JSONObject(requestData);
            // The null default makes an absent tag detectable; without a tag there is nothing to
            // send results under, so the request is rejected before anything is sent.
            final String tag = param.optString("tag", null);
            String url = param.optString("url", null); // 这里只做异常的时候展示使用
            if (tag == null) {
                // 抛出异常，最终返回false
                throw new Exception("tag is empty in http download data request");
            } else {
                try {
                    // Synchronous failures while building the request, such as a url OkHttp cannot
                    // parse, are caught here and sent as a failure message instead of making the
                    // method return false.
                    return httpDownloadDataSafe(tag, param);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JSONObject res = new JSONObject();
                    res.put("funcName", "failure");
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(stringWriter);
                    ex.printStackTrace(writer);
                    res.put("msg", "" + stringWriter.toString().substring(0, 100)); // 前100个字符就足够了
                    if (url != null) {
                        res.put("url", url); // 这里只做异常的时候展示使用
                    }
                    sendMessageToLua(tag, -1, res.toString(), "");
                }
            }
            return true;
        } catch (Exception ex) {
            // Errors that reach here have no usable tag or come from the failure report itself, so
            // they go to TinyCommonTools rather than to the script.
            TinyCommonTools.reportThrowable(ex, "httpDownloadData");
            return false;
        }
    }

    // 下载文件，注意，这里的文件路径是一个绝对路径，这个函数内部可能抛异常，由调用方捕获
    private static boolean httpDownloadFileSafe(final String tag, final JSONObject param) throws Exception{
        final String url = param.optString("url", "");
        // The download goes first to path plus .temp in the same folder and only later takes the
        // name path.
        final String path = param.optString("path", "");
        // 控制进度回调的频率，表示百分比，间隔一个多少百分比，才进行进度回调
        final int step = param.optInt("step", 1);
        // 控制进度回调的频率，表示毫秒级，间隔毫秒数大于多少毫秒才允许进行回调
        final int millisecStep = param.optInt("millisecStep", 100);


        // 构建请求
        Request.Builder builder = new Request.Builder();
        // get使用
        builder.url(url);
        Request internalRequest = builder.build();
        final File tempFile = new File(path + ".temp");
        final File dstFile = new File(path);
        // Both files are deleted before the request is sent, which matters because
        // RandomAccessFile in rw mode writes over an existing file without truncating it. The old
        // destination is therefore gone even if this download later fails.
        if (tempFile.isFile()) {
            // 先进行一次删除
            tempFile.delete();
        }
        if (dstFile.isFile()) {
            dstFile.delete();
        }
        File folder = dstFile.getParentFile();
        // A missing parent chain is created here; if that fails, the exception goes to
        // httpDownloadFile, which reports it under the tag.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("creating folder failed");
        }
        // 请求封装中间件
        if (downloadFileClient == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // 设置连接超时时间
            clientBuilder.connectTimeout(param.optInt("timeout", 30), TimeUnit.SECONDS);
            // 连接池最多保留5个空闲连接，1秒不活跃的连接会被移除
            ConnectionPool connectionPool = new ConnectionPool(5, 1, TimeUnit.SECONDS);
            clientBuilder.connectionPool(connectionPool);
            downloadFileClient = clientBuilder.build();
        }
        // 客户端请求
        Call call = downloadFileClient.newCall(internalRequest);
        // As with data requests, results arrive on an OkHttp callback thread after this method has
        // already returned true.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    JSONObject res = new JSONObject();
                    res.put("url", url);
                    res.put("funcName", "failure");
                    res.put("msg", "OKHTTP ON FAILURE, MESSAGE:" + TinyCommonTools.getSummaryFromThrowable(e));
                    sendMessageToLua(tag, -1, res.toString(), "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[8192];
                RandomAccessFile raf = null;
                try {
                    // A non-2xx code goes to the generic Exception handler before any temp file is
                    // created.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new RuntimeException("OKHTTP NOT SUCCESSFUL, CODE:" + response.code());
                    }
                    is = response.body().byteStream();
                    // 接受服务器数据
                    long totalRecv = response.body().contentLength();
                    long currentRecv = 0;
                    int len;
                    int oldPercent = 0;
                    long oldCurrentTime = 0;
                    long currentTime;

                    // rw creates the temp file if needed and writes from offset 0; the earlier
                    // delete guarantees it starts empty.
                    raf = new RandomAccessFile(tempFile, "rw");
                    while ((len = is.read(buf)) != -1){
                        raf.write(buf, 0, len);
                        currentRecv = currentRecv + len;
                        // Here currentRecv counts bytes, the same unit as contentLength. Example:
                        // totalRecv 81920 with four 8192-byte chunks read gives 40 percent.
                        int newPercent = (int) ((currentRecv * 1.0f / totalRecv) * 100);
                        currentTime = System.currentTimeMillis();
                        if (newPercent - oldPercent >= step && currentTime - oldCurrentTime > millisecStep) {
                            oldPercent = newPercent;
                            oldCurrentTime = currentTime;
                            JSONObject downloadRes = new JSONObject();
                            downloadRes.put("url", url);
                            downloadRes.put("funcName", "progress");
                            downloadRes.put("msg", "progress");
                            downloadRes.put("total", totalRecv);
                            downloadRes.put("current", currentRecv);
                            sendMessageToLua(tag, 1, downloadRes.toString(), "");
                        }
                    }
                    // The rename happens only after the stream reaches end of input. After an
                    // error mid-stream, the handlers below leave the partial .temp file in place
                    // until the next request for the same path deletes it.
                    tempFile.renameTo(dstFile);
                    JSONObject res = new JSONObject();
                    res.put("url", url);
                    res.put("funcName", "success");
                    res.put("msg", "success");
                    // The data argument carries the absolute destination path, not the file
                    // contents.
                    sendMessageToLua(tag, 1, res.toString(), "" + dstFile.getAbsolutePath());
                } catch (SocketException e) {
                    try {
                        JSONObject res = new JSONObject();
                        res.put("url", url);
                        res.put("funcName", "failure");
                        res.put("msg", "network is disconnected:" + e.getMessage());
                        sendMessageToLua(tag, -1, res.toString(), "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        JSONObject res = new JSONObject();
                        res.put("url", url);
                        res.put("funcName", "failure");
                        res.put("msg", "occurred exception in onResponse:" + e.getMessage());
                        sendMessageToLua(tag, -1, res.toString(), "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } finally {//关闭流
                    // Each close has its own try, so a failure closing the stream still lets the
                    // file be closed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // 给文件加入可读等权限
                    try {
                        // This runs in the finally block after every outcome. The process is
                        // waited on and destroy() closes its streams; a failure to launch it is
                        // ignored.
                        ProcessBuilder chmod = new ProcessBuilder("chmod", "666", dstFile.getPath());
                        Process process = chmod.start();
                        process.waitFor();
                        process.destroy();
                    } catch (IOException | InterruptedException e) {
                    }
                }
            }
        });
        return true;
    }

    // 下载文件，注意，这里的文件路径是一个绝对路径
    public static boolean httpDownloadFile(final String requestData, BadamBaseActivity activity) {
        if (mContext == null) {
            mContext = activity;
        }
        // Follows the same contract as httpDownloadData: false only for unparseable JSON, a
        // missing tag, or an error while reporting a setup failure; otherwise true, with outcomes
        // sent under the tag.
        try {
            // 成功解析请求
            JSONObject param = new JSONObject(requestData);
            final String tag = param.optString("tag", null);
            String url = param.optString("url", null); // 这里只做异常的时候展示使用
            if (tag == null) {
                throw new Exception("tag is empty in http download data request");
            } else {
                try {
                    // Setup failures, such as an unparseable url, are turned into a failure
                    // message under the tag instead of a false return.
                    return httpDownloadFileSafe(tag, param);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JSONObject res = new JSONObject();
                    res.put("funcName", "failure");
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(stringWriter);
                    ex.printStackTrace(writer);
                    res.put("msg", "" + stringWriter.toString().substring(0, 100)); // 前100个字符就足够了
                    if (url != null) {
                        res.put("url", url); // 这里只做异常的时候展示使用
                    }
                    sendMessageToLua(tag, -1, res.toString(), "");
                }
            }
            return true;
        } catch (Exception ex) {
            TinyCommonTools.reportThrowable(ex, "httpDownloadFile");
            return false;
        }
    }
}
