/*
 * Volley request that posts one file and a set of text fields as a multipart/form-data body built
 * with Apache's MultipartEntityBuilder. The reply is parsed as a JSON object for the success
 * listener. The constructor adds the file and the initial fields to the builder. getBody then
 * builds the entity and serializes it into memory through CountingOutputStream, whose writes call
 * onProgress; subclasses override onProgress to track progress. getBodyContentType reads the
 * entity that getBody built.
 */
package com.lorvavo.mobile.gm.net.req;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

/**
 * Volley提供的有文件上传的请求类，但是不能获取到当前上传的进度，所以需要自定义一个请求类
 * 自定义请求类，实现上传进度回调方法
 */
public class MultipartRequest extends Request<JSONObject> {

    private String partName;
    /**
     * Parts collect in this builder, and httpEntity is built from it in getBody.
     */
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    HttpEntity httpEntity;

    private final File mFilePart;
    private final Response.Listener<JSONObject> mListener;
    private final Map<String, String> mStringPart;

    public MultipartRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            String partName, File file, Map<String, String> mStringPart) {
        // mStringPart must not be null, because its keys are copied into the entity. It must also
        // be mutable, because addStringBody later writes into it.
        super(Method.POST, url, errorListener);
        this.partName = partName;
        mListener = listener;
        mFilePart = file;
        this.mStringPart = mStringPart;

        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // The file and initial text parts are added here; addStringBody adds later text fields
        // to the entity directly.
        buildMultipartEntity();//文件也类似于表单的字段，所以需构建楚
    }

    /**
     * The field goes both into the map and straight into the builder. It reaches the body only if
     * added before getBody builds the entity.
     */
    public void addStringBody(String param, String value) {
        mStringPart.put(param, value);
        entity.addTextBody(param, value);
    }

    private void buildMultipartEntity() {
        entity.addPart(partName, new FileBody(mFilePart));

        for (String key : mStringPart.keySet()) {
            entity.addTextBody(key, mStringPart.get(key));
        }
    }

    @Override
    public String getBodyContentType() {
        // httpEntity is assigned only in getBody, so this relies on getBody having run first. The
        // value includes the boundary the builder generated.
        return httpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Building the entity here, at send time, picks up text fields added after
            // construction.
            httpEntity = entity.build();

            // The counter wraps the in-memory buffer, so progress tracks serialization rather than
            // network transfer. The count also includes part headers and text fields, so uploaded
            // can exceed the file length.
            httpEntity.writeTo(new CountingOutputStream(bos, mFilePart.length()));
        } catch (IOException e) {
            // On failure, the bytes written so far are still returned.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }


    /**
     * The class is an inner (non-static) class so that each write can call the enclosing request's
     * onProgress.
     */
    public class CountingOutputStream extends FilterOutputStream {

        private long fileLength;
        private long transferred;

        public CountingOutputStream(final OutputStream out, long fileLength) {
            super(out);
            this.fileLength = fileLength;
            this.transferred = 0;
        }


        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            long counted = fileLength == 0 ? 0 : 100 * transferred / fileLength;
            onProgress(fileLength, transferred);
        }


        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            long counted = fileLength == 0 ? 0 : 100 * transferred / fileLength;
            onProgress(fileLength, transferred);
        }

    }

    /**
     * Does nothing by default. A subclass overrides it to receive (file length, bytes written so
     * far) on every write.
     */
    protected void onProgress(long fileLength, long uploaded) { }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the response Content-Type, or UTF-8 when none is
            // given. Any decoding or JSON error becomes a ParseError for the error listener.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
