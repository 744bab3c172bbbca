/*
 * Sends HTTP requests built from a header map, a body string and a URL, and wraps the reply in an
 * HttpResponse, optionally adding an OAuth 1.0 or Basic Authorization header first. The auth-aware
 * readURL overloads split the query off the URL, build the header through generateHMAC_SHA1 or
 * calculateBasicOauthSign, put it into the caller's header map and then call the core readURL.
 * That method opens the connection, writes the body for POST, PUT, PATCH and DELETE, and hands
 * back the body or error stream. convertResponseToJson turns a response into a JSON string, and
 * getAuthValue builds the same OAuth header from HttpRequest parameters without sending anything.
 */
package in.co.torlevia.rest;

import in.co.torlevia.rest.mime.MimeTable;
import in.co.torlevia.util.Base64Codec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.sf.torlevia.ApacheHttpURLConnection;
import net.sf.torlevia.PacProxySelector;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * The logger is the only instance field, and every method works on its arguments alone, so one
 * instance can serve many requests.
 */
public class REST {

    private Logger logger = Logger.getLogger(REST.class.toString());
    public static Map<String, Properties> sessionStore = new HashMap<String, Properties>();

    /**
     * Core request path. It never throws: any exception is logged and turned into a
     * SimpleHttpResponse with status 5001, which convertResponseToJson later reports as "500.1".
     */
    @SuppressWarnings("rawtypes")
    public HttpResponse readURL(Map headers, String body, String urlStr, String methodType, boolean hasCredentials,
            boolean followRedirects) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection;
            // ApacheHttpURLConnection is used only when configuration enables it and the caller
            // says no credentials are involved; otherwise the JDK connection from
            // URL.openConnection is used.
            if (Configuration.isApacheClientEnabled() && !hasCredentials) {
                connection = ApacheHttpURLConnection.openConnection(url, "", followRedirects);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setDefaultUseCaches(true);
            connection.setUseCaches(true);
            // ProxySelector.setDefault changes the proxy selector for the whole JVM, so every
            // later connection in the process is affected, not just this one.
            PacProxySelector proxySelector = PacProxySelector.getProxySelector();
            if (proxySelector != null) {
                ProxySelector.setDefault(proxySelector);
            }
            connection.setInstanceFollowRedirects(followRedirects);
            setConnectionRequestHeaders(headers, connection);
            int responseCode = -1;
            // Upper-casing lets a caller pass "post" and still match the checks below and satisfy
            // setRequestMethod.
            methodType = methodType.toUpperCase();
            connection.setRequestMethod(methodType);

            // Only these four methods send a body; for GET, HEAD and others the body argument is
            // ignored.
            if (methodType.equals("POST") || methodType.equals("PUT") || methodType.equals("PATCH")
                    || methodType.equals("DELETE")) {
                connection.setDoOutput(true);
                // The generated boundary is unique per millisecond. The header declares it without
                // its first two dashes, while the delimiter lines in the body use the full string,
                // so the body delimiter is "--" plus the declared boundary as multipart syntax
                // requires.
                String multipartBoundary = "---sahiRestBoundary" + System.currentTimeMillis();
                String requestContentType = (String) headers.get("Content-Type");
                // Only the connection's header is patched; the headers map still lacks
                // "boundary=", so the lookup at the multipart branch finds no boundary and falls
                // back to the generated one, keeping header and body in step.
                if (requestContentType != null && requestContentType.indexOf("multipart/form-data") != -1
                        && requestContentType.indexOf("boundary=") == -1) {
                    connection.setRequestProperty("Content-Type", requestContentType + "; boundary="
                            + multipartBoundary.substring(2));
                }
                // Getting the output stream connects, so all request properties must already be
                // set at this point.
                OutputStream outputStreamToHost = connection.getOutputStream();
                if (headers.get("Content-Type") != null) {
                    String contentType = (String) headers.get("Content-Type");
                    // Form bodies only get the five characters handled by encodeSpecialChars
                    // escaped, and are written in the platform default charset.
                    if (contentType.indexOf("form-urlencoded") != -1) {
                        body = encodeSpecialChars(body);
                        outputStreamToHost.write(body.getBytes());
                    } else if (contentType.indexOf("multipart/form-data") != -1) {
                        int boundaryIdx = contentType.indexOf("boundary=");
                        int boundartLen = "boundary=".length();
                        // With a caller-supplied boundary the delimiter is "--" plus the value
                        // after "boundary=" passed through Utils.stripQuotes; without one the
                        // generated boundary is used.
                        String boundaryName = boundaryIdx >= 0 ? "--"
                                + Utils.stripQuotes(contentType.substring(boundaryIdx + boundartLen)) : multipartBoundary;

                        // A body that already starts with the caller's delimiter is treated as a
                        // complete multipart payload and sent unchanged; anything else is read as
                        // an &-separated list of key=value pairs.
                        if (boundaryIdx != -1 && body.startsWith(boundaryName)) {
                            outputStreamToHost.write(body.getBytes());
                        } else {
                            // The PrintWriter and the raw byte writes share one stream, so each
                            // text header is flushed before file bytes are written to keep the
                            // parts in order.
                            PrintWriter multipartWriter = new PrintWriter(outputStreamToHost);
                            Map<String, List<String>> map = null;
                            String paramStr = body;

                            map = this.prepareParametersMap(paramStr);
                            String fileBboundaryTemplate = boundaryName
                                    + "\r\nContent-Disposition: form-data; name=\"<name>\"; filename=\"<filename>\"\r\nContent-Type: <mime>";
                            String boundaryTemplate = boundaryName
                                    + "\r\nContent-Disposition: form-data; name=\"<name>\"";

                            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                                for (String value : entry.getValue()) {
                                    // A value containing the file marker names a path read from
                                    // disk; the part's filename is only the last path component,
                                    // and the content type falls back to application/octet-stream
                                    // when MimeTable has no match.
                                    int sahiFileIdx = value.indexOf("sahi-file://");
                                    int sahiBase64Idx = value.indexOf("sahi-base64://");
                                    int sahiFileLen = "sahi-file://".length();
                                    int sahiBase64Len = "sahi-base64://".length();
                                    if (sahiFileIdx != -1) {
                                        String fileName = value.substring(sahiFileIdx + sahiFileLen);
                                        byte[] fileContent = Utils.readFile(fileName);
                                        String mime = MimeTable.getMimeTypeByFileName(fileName);

                                        multipartWriter.print(fileBboundaryTemplate.replace("<name>", entry.getKey())
                                                .replace("<filename>", new File(fileName).getName())
                                                .replace("<mime>", mime != null ? mime : "application/octet-stream"));
                                        multipartWriter.print("\r\n");
                                        multipartWriter.print("\r\n");
                                        multipartWriter.flush();
                                        outputStreamToHost.write(fileContent);
                                        // This CRLF stays buffered until the next part's flush or
                                        // the final flush, which is enough because nothing else
                                        // writes to the raw stream in between.
                                        multipartWriter.print("\r\n");
                                    } else if (sahiBase64Idx != -1) {
                                        // The inline form is marker, file name, ';', base64
                                        // content, e.g. marker + "a.png;QUJD" gives file name
                                        // "a.png". Without a ';' the end index becomes 0, below
                                        // the start index, so substring throws and the outer catch
                                        // returns status 5001.
                                        String fileName = value.substring(sahiBase64Idx + sahiBase64Len, Math.max(
                                                value.indexOf(";"), 0));
                                        int fileContentStartIndex = value.indexOf(";") + 1;
                                        byte[] fileContent = Base64Codec.fromBase64(value.substring(Math.max(
                                                fileContentStartIndex, 0)));
                                        String mime = MimeTable.getMimeTypeByFileName(fileName);
                                        multipartWriter.print(fileBboundaryTemplate.replace("<name>", entry.getKey())
                                                .replace("<filename>", new File(fileName).getName())
                                                .replace("<mime>", mime != null ? mime : "application/octet-stream"));
                                        multipartWriter.print("\r\n");
                                        multipartWriter.print("\r\n");
                                        multipartWriter.flush();
                                        outputStreamToHost.write(fileContent);
                                        multipartWriter.print("\r\n");
                                        multipartWriter.flush();
                                    } else {
                                        // A plain field is its header line, a blank line, the
                                        // value, then CRLF.
                                        multipartWriter.print(boundaryTemplate.replace("<name>", entry.getKey()));
                                        multipartWriter.print("\r\n");
                                        multipartWriter.print("\r\n");
                                        multipartWriter.print(value);
                                        multipartWriter.print("\r\n");
                                        multipartWriter.flush();
                                    }

                                }
                            }
                            // The closing delimiter carries the trailing "--" that ends the
                            // multipart body.
                            multipartWriter.print(boundaryName + "--\r\n");
                            multipartWriter.flush();
                        }
                    } else {
                        // Any other content type is encoded with its declared charset; when none
                        // is found the platform default is used.
                        String charset = getCharsetFromContentType(contentType);
                        if (Utils.isBlankOrNull(charset)) {
                            outputStreamToHost.write(body.getBytes());
                        } else {
                            outputStreamToHost.write(body.getBytes(charset));
                        }
                    }
                } else {
                    outputStreamToHost.write(body.getBytes());
                }
                // Closing the stream completes the request body before the response is read.
                outputStreamToHost.close();
            }
            InputStream connectionInputStream = null;
            
            // getResponseCode sends the request if needed. Codes of 400 and above are read from
            // the error stream, because the JDK connection's getInputStream throws for those
            // codes.
            responseCode = connection.getResponseCode();
            if (responseCode < 400) {
                connectionInputStream = connection.getInputStream();
            } else {
                connectionInputStream = connection.getErrorStream();
            }
            
            // Only an exact "gzip" encoding is unwrapped; if the gzip header cannot be read, the
            // IOException is ignored and the raw stream is kept.
            boolean isGZIP = "gzip".equals(connection.getContentEncoding());
            if (isGZIP) {
                try {
                    connectionInputStream = new GZIPInputStream(connectionInputStream);
                } catch (IOException e) {
                }
            }

            // The stream is handed over unread, so HttpResponse is responsible for consuming it.
            HttpResponse response = new HttpResponse(connectionInputStream, connection);
            response.setStatus(responseCode);
            response.setResponseStartTime(new Date());
            return response;
        } catch (Exception e) {
            // Malformed URLs, connection failures and body errors all end here with status 5001
            // and the exception text as data.
            logger.warning(Utils.getStackTraceString(e));
            HttpResponse response = new SimpleHttpResponse(e.toString());
            response.setStatus(5001);
            return response;
        }
    }

    /**
     * Shorthand with no credentials flag and redirects followed.
     */
    @SuppressWarnings("rawtypes")
    public HttpResponse readURL(Map headers, String body, String urlStr, String methodType) {
        return this.readURL(headers, body, urlStr, methodType, false, true);
    }

    /**
     * Splits "k=v&k=v" into a key-to-values map. The placeholder token is turned into '&' before
     * splitting, tokens without '=' are dropped, and empty tokens are skipped by StringTokenizer.
     * Values are URL-decoded as UTF-8, kept raw if decoding fails, and repeated keys collect in
     * order: "a=1&a=2&b" gives {a=[1,2]}. Being a HashMap, key order is not kept, so multipart
     * part order may differ from the body string.
     */
    private Map<String, List<String>> prepareParametersMap(String paramStr) {

        Map<String, List<String>> map = new HashMap<String, List<String>>();
        paramStr = paramStr.replaceAll("__SahiAmpersandSahi__", "&");
        StringTokenizer tokenizer = new StringTokenizer(paramStr, "&");
        while (tokenizer.hasMoreTokens()) {
            String keyVal = tokenizer.nextToken();
            int eqIx = keyVal.indexOf('=');
            if (eqIx != -1) {
                String key = keyVal.substring(0, eqIx);
                String value = "";
                // "a=" yields an empty value rather than an exception.
                if (eqIx + 1 <= keyVal.length()) {
                    value = keyVal.substring(eqIx + 1);
                }
                if (map.containsKey(key)) {
                    List<String> values = map.get(key);
                    try {
                        values.add(URLDecoder.decode(value, "UTF8"));
                    } catch (Exception e) {
                        values.add(value);
                    }
                    map.put(key, values);
                } else {
                    try {
                        map.put(key, new ArrayList<String>(Arrays.asList(new String[] { URLDecoder.decode(value,
                                "UTF8") })));
                    } catch (Exception e) {
                        map.put(key, new ArrayList<String>(Arrays.asList(new String[] { value })));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Only these five characters are escaped, e.g. "it's(1)" becomes "it%27s%281%29"; all others
     * pass through. Used on form bodies, the OAuth parameter string and the outgoing URL.
     */
    private String encodeSpecialChars(String body) {
        body = body.replace("(", "%28").replace(")", "%29").replace("!", "%21").replace("*", "%2A").replace("'", "%27");
        return body;
    }

    /**
     * Returns the input unchanged only when UTF-8 is unsupported; malformed % escapes make
     * URLDecoder throw IllegalArgumentException, which reaches the caller.
     */
    private String decode(String toDecode) {
        String decoded = toDecode;
        try {
            decoded = URLDecoder.decode(toDecode, "UTF8");
        } catch (UnsupportedEncodingException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return decoded;
    }

    /**
     * Shorthand with no credentials flag and redirects followed.
     */
    @SuppressWarnings("rawtypes")
    public HttpResponse readURL(Map<String, String> headers, String body, String queryString, String methodType,
            Map<String, String> authInfo) {
        return readURL(headers, body, queryString, methodType, authInfo, false, true);
    }

    /**
     * An empty authInfo means no Authorization header; a non-empty one must contain "authType",
     * since a null type fails at equalsIgnoreCase. This method has no catch of its own, so signing
     * errors propagate to the caller.
     */
    @SuppressWarnings("rawtypes")
    public HttpResponse readURL(Map<String, String> headers, String body, String queryString, String methodType,
            Map<String, String> authInfo, boolean hasCredentials, boolean followRedirects) {
        TreeMap<String, String> oAuthParams = new TreeMap<String, String>();
        String urlStr = queryString;
        String parameter = "";

        if (queryString.indexOf('?') != -1) {
            urlStr = queryString.substring(0, queryString.indexOf('?'));
            parameter = queryString.substring(queryString.indexOf('?') + 1);
            if (parameter.isEmpty()) {
                queryString = urlStr;
            }
        }

        String authType = authInfo.isEmpty() ? "" : authInfo.get("authType");
        String authValue = "";
        if (authType.equalsIgnoreCase("OAuth 1.0")) {
            Map<String, String> requestData = new HashMap<String, String>();
            requestData.put("requestMethod", methodType.toUpperCase());
            requestData.put("url", urlStr);
            requestData.put("parameters", encodeSpecialChars(parameter));
            // The body takes part in the signature only for form-urlencoded requests, as other
            // bodies are not parameters.
            requestData.put("body", headers.get("Content-Type") != null
                    && headers.get("Content-Type").indexOf("form-urlencoded") != -1 ? body : "");
            oAuthParams.put("oauth_version", authInfo.get("oauth_version"));
            oAuthParams.put("oauth_consumer_key", authInfo.get("oauth_consumer_key"));
            oAuthParams.put("oauth_token", authInfo.get("oauth_token"));

            // Nonce and timestamp are fresh on each call, so the signature and header change every
            // time even for identical input.
            oAuthParams.put("oauth_nonce", this.getNonce());
            oAuthParams.put("oauth_timestamp", this.getTimeStamp());
            oAuthParams.put("oauth_signature_method", authInfo.get("oauth_signature_method"));
            String consumerSecret = authInfo.get("oauth_consumer_secret");
            String tokenSecret = authInfo.get("oauth_token_secret");

            // The algorithm actually comes from oauth_signature_method inside oAuthParams, not
            // from this method's name.
            String oAuthSignature = this.generateHMAC_SHA1(requestData, oAuthParams, consumerSecret, tokenSecret);
            oAuthParams.put("oauth_signature", oAuthSignature);
            authValue = getAuthHeaderValue(oAuthParams);
            // The caller's headers map is modified, so it must be mutable. Because oAuthParams is
            // a TreeMap, the header lists its parameters in alphabetical order.
            headers.put("Authorization", authValue);

        } else if (authType.equalsIgnoreCase("Basic Auth")) {
            authValue = calculateBasicOauthSign(authInfo);
            headers.put("Authorization", authValue);
        }
        // The signature used the unescaped base URL, while the URL sent is the full query string
        // passed through encodeSpecialChars.
        return readURL(headers, body, encodeSpecialChars(queryString), methodType, hasCredentials, followRedirects);

    }

    /**
     * Colons are stripped from header names, so "Accept:" becomes "Accept". A non-String value
     * fails the cast, and the resulting exception is caught in readURL.
     */
    @SuppressWarnings("rawtypes")
    private void setConnectionRequestHeaders(Map headers, HttpURLConnection connection) {
        Iterator<String> iterator = headers.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = (String) headers.get(key);
            if (key.contains(":")) {
                key = key.replace(":", "");
            }
            connection.addRequestProperty(key, value);
        }
    }

    /**
     * Produces {"statusCode":"...","headers":{...},"data":"..."} with the status as a string.
     * Header values and data go through Utils.quoted, while header names are placed between plain
     * quotes; the body is decoded as UTF-8.
     */
    public String convertResponseToJson(HttpResponse response) {
        // Status 5001 marks a failure from readURL, reported as "500.1" with empty headers and the
        // exception text as data.
        if (response.status() == 5001) {
            String dataStr;
            try {
                dataStr = new String(response.data(), "UTF8");
            } catch (UnsupportedEncodingException e) {
                dataStr = new String(response.data());
            }
            String jsonResponse = "{" + "\"statusCode\":\"" + "500.1" + "\", \"headers\":{}" + ", \"data\":"
                    + Utils.quoted(dataStr) + "}";
            return jsonResponse;

        }
        Iterator<String> headersIterator = response.headers().keysIterator();
        String jsonHeaders = "";
        while (headersIterator.hasNext()) {
            String header = headersIterator.next();
            jsonHeaders += ("\"" + header + "\":" + Utils.quoted(response.getHeader(header)));
            if (headersIterator.hasNext()) {
                jsonHeaders += ", ";
            }
        }
        String dataStr;
        try {
            dataStr = new String(response.data(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            dataStr = new String(response.data());
        }
        String jsonResponse = "{" + "\"statusCode\":\"" + response.status() + "\", \"headers\":{" + jsonHeaders
                + "}, \"data\":" + Utils.quoted(dataStr) + "}";
        return jsonResponse;
    }

    /**
     * Parses "a=1&b=x=y" into {a=1, b=x=y}: it splits at the first '=', applies no URL decoding,
     * drops pairs without '=', and lets a later duplicate key overwrite an earlier one. Blank or
     * null input gives an empty map.
     */
    public Map<String, String> getHeadersMap(String headers) {
        Map<String, String> result = new HashMap<String, String>();
        if (Utils.isBlankOrNull(headers)) {
            return result;
        }
        String[] headersArr = headers.split("&");

        for (int i = 0; i < headersArr.length; i++) {
            int keyValueSeparatorIndex = headersArr[i].indexOf("=");
            if (keyValueSeparatorIndex != -1) {
                String headerKey = headersArr[i].substring(0, keyValueSeparatorIndex);
                String headerValue = headersArr[i].substring(keyValueSeparatorIndex + 1, headersArr[i].length());
                result.put(headerKey, headerValue);
            }
        }
        return result;
    }

    /**
     * Builds "Basic " plus base64 of "userName:passWord"; "u" and "p" give "Basic dTpw", and a
     * missing entry becomes the text "null". The encoder is found by reflection: DatatypeConverter
     * first, java.util.Base64 only if that class is absent. Any other failure is logged and "" is
     * returned.
     */
    public String calculateBasicOauthSign(Map<String, String> authInfo) {

        String data = authInfo.get("userName") + ":" + authInfo.get("passWord");
        try {
            Class dataTypeConverter = Class.forName("javax.xml.bind.DatatypeConverter");
            Method method = dataTypeConverter.getMethod("printBase64Binary", (new String()).getBytes().getClass());
            Object response = method.invoke(dataTypeConverter, new Object[] { data.getBytes() });
            return "Basic " + response.toString().trim();
        } catch (ClassNotFoundException cnfe) {
            try {
                Class base64 = Class.forName("java.util.Base64");
                Method getEncoder = base64.getMethod("getEncoder");
                Object encoderObj = getEncoder.invoke(base64);

                Class base64Encoder = Class.forName("java.util.Base64$Encoder");
                Method encodeToString = base64Encoder.getMethod("encodeToString", (new String()).getBytes().getClass());
                Object response = encodeToString.invoke(encoderObj, new Object[] { data.getBytes() });
                return "Basic " + response.toString().trim();
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return "";
    }

    /**
     * The key is percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret), so an empty
     * token secret gives "secret&". Both secrets must be non-null, since percentEncode rejects
     * null.
     */
    public String generateHMAC_SHA1(Map<String, String> requestData, TreeMap<String, String> oAuthParams,
            String consumerSecret, String tokenSecret) {
        String signatureBaseString = getSignatureBaseString(requestData, oAuthParams);
        String signingKey = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret);
        return calculateOAuthSign(signingKey, signatureBaseString, oAuthParams.get("oauth_signature_method"));
    }

    /**
     * Maps "HMAC-SHA1" and "HMAC-SHA256" to their JCA names, and for "PLAINTEXT" returns the key
     * itself unsigned. Other names go straight to Mac.getInstance; an unknown or null algorithm is
     * logged and "" is returned.
     */
    public String calculateOAuthSign(String key, String data, String oAuthAlgo) {
        String oAuthSign = "";

        try {
            if (oAuthAlgo.equalsIgnoreCase("HMAC-SHA1")) {
                oAuthAlgo = "HmacSHA1";
            } else if (oAuthAlgo.equalsIgnoreCase("HMAC-SHA256")) {
                oAuthAlgo = "HmacSHA256";
            } else if (oAuthAlgo.equalsIgnoreCase("PLAINTEXT")) {
                return key;
            }

            SecretKey signingKey = new SecretKeySpec(key.getBytes(), oAuthAlgo);
            Mac mac = Mac.getInstance(oAuthAlgo);
            mac.init(signingKey);

            try {
                Class encoder = Class.forName("sun.misc.BASE64Encoder");
                Method method = encoder.getMethod("encode", (new String()).getBytes().getClass());
                // Class.forName fails before doFinal runs, so the Mac is still unused when the
                // java.util.Base64 fallback computes the digest.
                Object response = method.invoke(encoder.newInstance(), new Object[] { mac.doFinal(data.getBytes()) });
                oAuthSign = response.toString().trim();
            } catch (ClassNotFoundException cnfe) {
                try {
                    Class base64 = Class.forName("java.util.Base64");
                    Method getEncoder = base64.getMethod("getEncoder");
                    Object encoderObj = getEncoder.invoke(base64);

                    Class base64Encoder = Class.forName("java.util.Base64$Encoder");
                    Method encodeToString = base64Encoder.getMethod("encodeToString", (new String()).getBytes()
                            .getClass());
                    Object response = encodeToString.invoke(encoderObj, new Object[] { mac.doFinal(data.getBytes()) });
                    oAuthSign = response.toString().trim();
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return oAuthSign;
    }

    /**
     * Yields METHOD&enc(url)&enc(parameter string), with both halves run through percentEncode, so
     * the '&' and '=' inside the parameter string appear escaped.
     */
    public String getSignatureBaseString(Map<String, String> requestData, TreeMap<String, String> oAuthParams) {
        StringBuilder sb = new StringBuilder();
        sb.append(requestData.get("requestMethod"));
        sb.append("&");
        sb.append(percentEncode(requestData.get("url")));
        sb.append("&");
        sb.append(percentEncode(getParameterString(requestData.get("parameters"), requestData.get("body"), oAuthParams)));
        return sb.toString();
    }

    /**
     * Merges OAuth, query and body parameters into one TreeMap sorted by key; on duplicate keys
     * the body beats the query, which beats the OAuth values. Both strings must be non-null.
     * Whitespace is removed from keys, values are URL-decoded and then re-encoded, "a=b=c" keeps
     * only "b", and a bare "a" gets "". With query "b=2&a=1" the output starts "a=1&b=2".
     */
    public String getParameterString(String requestParams, String requestBody, TreeMap<String, String> oAuthParams) {
        TreeMap<String, String> sortedParams = new TreeMap<String, String>();
        sortedParams.putAll(oAuthParams);
        String[] requestParamsArray = new String[] {};
        String[] requestBodyArray = new String[] {};
        String key, value;

        if (requestParams.length() > 0) {
            requestParamsArray = requestParams.split("&");
            for (String element : requestParamsArray) {
                key = element.split("=")[0].replaceAll("\\s+", "");
                value = element.indexOf('=') != -1 ? decode(element.split("=", -1)[1]) : "";
                sortedParams.put(key, value);
            }
        }
        if (requestBody.length() > 0) {
            requestBodyArray = requestBody.split("&");
            for (String element : requestBodyArray) {
                key = element.split("=")[0].replaceAll("\\s+", "");
                value = element.indexOf('=') != -1 ? decode(element.split("=", -1)[1]) : "";
                sortedParams.put(key, value);
            }
        }
        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        for (String key1 : sortedParams.keySet()) {
            sb.append(delimiter);
            sb.append(percentEncode(key1)).append("=").append(percentEncode(sortedParams.get(key1)));
            delimiter = "&";
        }
        return sb.toString();
    }

    /**
     * Emits "OAuth " followed by key="value" pairs joined by commas in the map's iteration order,
     * alphabetical for a TreeMap, with both sides percent-encoded.
     */
    public String getAuthHeaderValue(Map<String, String> oAuthParams) {
        StringBuilder sb = new StringBuilder("OAuth ");
        String delimiter = "";
        for (String key : oAuthParams.keySet()) {
            sb.append(delimiter);
            sb.append(percentEncode(key)).append("=\"").append(percentEncode(oAuthParams.get(key))).append("\"");
            delimiter = ",";
        }
        return sb.toString();
    }

    /**
     * Spaces are shielded behind a placeholder so they end as %20 whatever Utils.encode does with
     * them; then "%7E" is turned back into '~' and '*' into %2A. Null input throws.
     */
    public String percentEncode(String toEncode) {
        toEncode = toEncode.replace(" ", "SAHI_ESCAPE_SPACE");
        return Utils.encode(toEncode).replace("SAHI_ESCAPE_SPACE", "%20").replace("%7E", "~").replace("*", "%2A");
    }

    /**
     * Milliseconds are rounded to whole seconds, so 2499 ms gives "2" and 2500 ms gives "3".
     */
    public String getTimeStamp() {
        return Long.toString(Math.round((new Date().getTime()) / 1000.0));
    }

    public String getNonce() {
        return Utils.getUUID();
    }

    /**
     * Builds the same OAuth header as readURL from request parameters, without sending anything.
     * Here the parameters are not passed through encodeSpecialChars first.
     */
    public String getAuthValue(HttpRequest request) {
        TreeMap<String, String> oAuthParams = new TreeMap<String, String>();
        Map<String, String> requestData = new HashMap<String, String>();

        requestData.put("requestMethod", request.getParameter("method").toUpperCase());
        requestData.put("url", request.getParameter("url"));
        requestData.put("parameters", request.getParameter("parameters"));
        requestData.put("body", request.getParameter("body"));

        oAuthParams.put("oauth_consumer_key", request.getParameter("oauth_consumer_key"));
        oAuthParams.put("oauth_nonce", getNonce());
        oAuthParams.put("oauth_signature_method", request.getParameter("oauth_signature_method"));
        oAuthParams.put("oauth_timestamp", getTimeStamp());
        oAuthParams.put("oauth_token", request.getParameter("oauth_token"));
        oAuthParams.put("oauth_version", request.getParameter("oauth_version"));
        String consumerSecret = request.getParameter("oauth_consumer_secret");
        String tokenSecret = request.getParameter("oauth_token_secret");

        String oAuthSignature = generateHMAC_SHA1(requestData, oAuthParams, consumerSecret, tokenSecret);
        oAuthParams.put("oauth_signature", oAuthSignature);
        String headerString = getAuthHeaderValue(oAuthParams);
        return headerString;
    }

    /**
     * Captures the token after "charset=" up to the first separator, matching in any case:
     * "text/plain; Charset=UTF-8" gives "UTF-8". A quoted value yields an empty capture, because
     * '"' is excluded, so the caller falls back to the default encoding.
     */
    private String getCharsetFromContentType(String ct) {
        String regex = "charset=([^()<>@,;:\\\\\"/\\[\\]?.=\\s]*)";
        return getFirstMatchFromRegex(regex, ct);
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches.
     */
    private String getFirstMatchFromRegex(String regex, String input) {
        Pattern f = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher m = f.matcher(input);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
}
