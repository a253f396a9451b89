/*
 * Builds Apache HttpClient instances and runs blocking HTTP calls that return a response body as
 * bytes or as an open stream. Each call first gets a new client from getDefault, which picks an
 * SSL-configured client for https URLs and a plain one otherwise. Timeouts are then set on that
 * client's own params. getRequestStream carries the JSON or deflate POST and the bodiless GET;
 * getRequestBytes drains it through readStream, and getRequestBytesLogged wraps that with log
 * entries. Any status other than 200 becomes an IOException whose message is the numeric code.
 */
package net.solmenex.mobile.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.utils.BuiltInLogger2;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpRequest {
	
   /**
    * Milliseconds, used as both the connect and the socket-read timeout by getRequestBytesGoogle
    * and getRequestStream; 90000 is a minute and a half. It is public and not final, so a change
    * applies to every later call.
    */
   public static int TIMEOUT = 90000;
	
	/**
	 * Returns a client on a thread-safe connection manager, so one instance can serve several
	 * threads, with HTTP/1.1, UTF-8 as the content charset, and the http and https schemes on
	 * their standard ports.
	 */
	public static DefaultHttpClient getHackedClient()
	{	
		HttpParams	params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// With expect-continue off, a POST sends its body at once instead of first waiting for a
		// 100 Continue reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(mgr, params);
	}
	
	/**
	 * Copies the stream to a byte array in 2048-byte chunks until read reports end of stream; an
	 * empty stream gives an empty array. The stream is left open, and callers close it.
	 */
	public static byte[] readStream(InputStream sIn) throws IOException
	{
		byte[] chunk = new byte[2048];
		int read = 0;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		while((read = sIn.read(chunk)) > 0)
			bOut.write(chunk, 0, read);
		return bOut.toByteArray();
	}
	
	/**
	 * Builds a client whose https scheme uses the browser-compatible hostname verifier, on a
	 * single-connection manager, so a returned client handles one request at a time.
	 */
	protected static HttpClient getDefaultSSL()
	{
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		DefaultHttpClient client = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
		registry.register(new Scheme("http", plainSocketFactory, 80));
		
		// The params of the throwaway client built above give the new client its default settings.
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient http = new DefaultHttpClient(mgr, client.getParams());
		// This is the process-wide default for HttpsURLConnection, so it affects every
		// HttpsURLConnection created afterwards, not just this client.
		javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		return http;
	}
	
	
	protected static  HttpClient getDefault(String url)
	{
		HttpClient client;
		if (url.toUpperCase().startsWith("HTTPS://"))
			client = getDefaultSSL();
		else 
			client = new DefaultHttpClient();
		return client;
	}  
	
	/**
	 * Logs the URL and request body, runs getRequestBytes, then logs the response; the bytes are
	 * decoded with the platform charset only for the log.
	 */
	public static byte[] getRequestBytesLogged(Context ctx, String url, byte[] bodyData, String authKey, UserBean userbean)  throws IOException
	{
		BuiltInLogger2.addLog(ctx, "calling:" + url + "\n" + (bodyData != null ? new String(bodyData) : ""));
		
		byte[] data = getRequestBytes(url,bodyData, authKey, userbean);
		// Response logging is guarded so that a logging failure cannot lose data already received.
		// If the request itself throws, the exception propagates and no response entry is written.
		try
		{
			BuiltInLogger2.addLog(ctx, "response:" + new String(data));
		}catch(Exception e){}
		return data;
	}
	
	/**
	 * Blocks until the whole body is read; getRequestStream decides between POST and GET.
	 */
	public static byte[] getRequestBytes(String url, byte[] params, String authKey, UserBean userbean)  throws IOException
	{
			InputStream sIn = getRequestStream(url,params, authKey, userbean);
			byte[] res = readStream(sIn);
			sIn.close();
			return res;
	}
	
	/**
	 * Posts the file as a raw application/octet-stream body, with extra_name in a "method" header
	 * and session_data, when not null, as the Cookie header. No timeouts are set, so the client's
	 * defaults apply.
	 */
	public static byte[] doPickUpload(String url, File img_file, String extra_name, String session_data)  throws Exception
	{
			HttpClient client = getDefault(url);
			HttpPost httpPost = new HttpPost(url);
			if (session_data != null)
				httpPost.setHeader("Cookie", session_data);
			String mime = "application/octet-stream";
			httpPost.setHeader("Content-Type", mime);
			httpPost.setHeader("method", extra_name);
			HttpEntity e = new FileEntity(img_file, mime);
			httpPost.setEntity(e);
			HttpResponse response = client.execute(httpPost);
			int respCode = response.getStatusLine().getStatusCode();
			// A 500 reply, for example, throws IOException("500"), and the body is not read.
			if (respCode != 200)
			{	
				throw new IOException(""+respCode);
			}
			InputStream sIn = response.getEntity().getContent();
			byte[] res = readStream(sIn);
			sIn.close();
			return res;
	}
	
	/**
	 * Same upload as the String overload, but the content type alone carries the choice: is_id
	 * true sends "application/img:idproof-default", false sends "application/img-default", and no
	 * method header is added.
	 */
	public static byte[] doPickUpload(String url, File img_file, boolean is_id, String session_data)  throws Exception
	{
			HttpClient client = getDefault(url);
			HttpPost httpPost = new HttpPost(url);
			if (session_data != null)
				httpPost.setHeader("Cookie", session_data);
			String mime = is_id ?  "application/img:idproof-default" : "application/img-default";
			httpPost.setHeader("Content-Type", mime);
			HttpEntity e = new FileEntity(img_file, mime);
			httpPost.setEntity(e);
			HttpResponse response = client.execute(httpPost);
			int respCode = response.getStatusLine().getStatusCode();
			if (respCode != 200)
			{	
				throw new IOException(""+respCode);
			}
			InputStream sIn = response.getEntity().getContent();
			byte[] res = readStream(sIn);
			sIn.close();
			return res;
	}	
	
    	/**
    	 * Plain GET with 30-second connect and read timeouts, shorter than TIMEOUT; returns the
    	 * body of a 200 reply.
    	 */
    	public static byte[] getPage(String url) throws IOException
	{
		HttpClient client = getDefault(url);
		
    		HttpParams http_params = client.getParams();
    		HttpConnectionParams.setConnectionTimeout(http_params, 30000);
    		HttpConnectionParams.setSoTimeout(http_params, 30000);
    			
    		HttpGet httpGet = new HttpGet(url);
    		HttpResponse response = client.execute(httpGet);
    		int respCode = response.getStatusLine().getStatusCode();
    		if (respCode != 200)
    		{	
    			throw new IOException(""+respCode);
    		}
    		InputStream sIn = response.getEntity().getContent();
    		byte[] res = readStream(sIn);
    		sIn.close();
    		return res;
	}
    
    /**
     * POSTs params as a JSON string body with a fixed Referer header, under TIMEOUT for both
     * connect and read.
     */
    public static byte[] getRequestBytesGoogle(String url, String params)  throws IOException
    {
    		HttpClient client = getDefault(url);
    		
    		HttpParams http_params = client.getParams();
    		HttpConnectionParams.setConnectionTimeout(http_params, TIMEOUT);
    		HttpConnectionParams.setSoTimeout(http_params, TIMEOUT);
    			
    		HttpPost httpPost = new HttpPost(url);
    		httpPost.setHeader("Content-Type", "application/json");
    		httpPost.setHeader("Referer", "partner.example" );
    
    		httpPost.setEntity(new StringEntity(params));
    		HttpResponse response = client.execute(httpPost);
    		int respCode = response.getStatusLine().getStatusCode();
    		if (respCode != 200)
    		{	
    			throw new IOException(""+respCode);
    		}
    		InputStream sIn = response.getEntity().getContent();
    		byte[] res = readStream(sIn);
    		sIn.close();
    		return res;
    }
   
	/**
	 * Sends a POST when params holds at least one byte and a GET otherwise, so both null and an
	 * empty array give a GET. On a 200 reply it returns the live entity stream, which the caller
	 * must read and close; getRequestBytes does both.
	 */
	public static InputStream getRequestStream(String url, byte[] params, String authKey, UserBean userbean)  throws IOException
	{
			HttpClient client = getDefault(url);
			
			HttpParams http_params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(http_params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(http_params, TIMEOUT);
			
			HttpResponse response = null;
			if(params !=null && params.length>0 )
			{
				HttpPost httpPost = new HttpPost(url);
				// userbean is read only on the POST branch, so it must be non-null whenever params
				// is non-empty. Its zip flag picks the declared body type; the bytes are sent as
				// given and are not compressed here.
				if(userbean.isZip_request())
				{
					httpPost.addHeader("Content-Encoding", "deflate");
					httpPost.addHeader("Content-Type", "application/octet-stream" );
				}
				else
				{
					httpPost.setHeader("Content-Type", "application/json");
				}

				httpPost.addHeader("BCGCETDEFLATE", "deflate" );
				// The server may gzip its reply; the returned stream is the raw entity content and
				// is not decompressed here.
				httpPost.addHeader("Accept-Encoding", "gzip" );
				// authKey travels in the BCGCTOKEN header on POSTs only; the GET branch sends no
				// token header.
				httpPost.addHeader("BCGCTOKEN", authKey );

				httpPost.setEntity(new ByteArrayEntity(params));
				response = client.execute(httpPost);
			}
			else
			{
				// No body: plain GET request
				HttpGet request = new HttpGet(url);
				// The GET gets its own params object carrying the browser-compatible cookie
				// policy.
				HttpParams httpparams = new BasicHttpParams();
				httpparams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
				request.setParams(httpparams);
				response = client.execute(request);
			}

			int respCode = response.getStatusLine().getStatusCode();
			// A 404 reply, for example, throws IOException("404"), and the stream is left unread.
			if (respCode != 200)
			{
				throw new IOException(""+respCode);
			}
			return response.getEntity().getContent();
	}
        
        /**
         * Both overrides only call DefaultRedirectHandler, so it decides and resolves redirects
         * exactly as the default handler does. As a non-static inner class, an instance needs an
         * enclosing HttpRequest.
         */
        class RedirectHandlerEx extends DefaultRedirectHandler
        {
            
            @Override
            public boolean isRedirectRequested(final HttpResponse response, final HttpContext context) {
                 return super.isRedirectRequested(response, context);
            }
            
            @Override
            public java.net.URI getLocationURI(final HttpResponse response, final HttpContext context)
		throws ProtocolException 
            {
               return super.getLocationURI(response, context);
            }
        }
        
        /**
         * Looks up HttpsURLConnection's default verifier at each check rather than once, so it
         * follows any later setDefaultHostnameVerifier call, such as the one in getDefaultSSL.
         */
        static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {

                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                             return javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                   };
               
}
