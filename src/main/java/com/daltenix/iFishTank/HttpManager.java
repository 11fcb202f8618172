/*
 * Sends HTTP requests through Apache HttpClient, building a new DefaultHttpClient for each call
 * with 20-second connect and read timeouts, and returns the response body as a string, or null on
 * a non-200 status or any exception. Both HttpRequest overloads always POST: the first pair list
 * goes into the query string and the second into a form body. They share cookies through
 * mCookieList, sending the stored cookies out and storing the client's cookies after a 200 reply.
 * HttpPost and HttpGet neither send nor store cookies. GetCookieList and SetCookieList let callers
 * read or seed that list, so cookies from one HttpRequest carry into later ones on the same
 * instance.
 */
package com.daltenix.iFishTank;

import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpManager 
{
	/**
	 * Cookies shared by both HttpRequest overloads; null until a successful request stores some or
	 * SetCookieList is called.
	 */
	List<Cookie> mCookieList;
	
	// 发送HTTP请求
	public String HttpRequest(String Url,List<NameValuePair> GetNameValuePairList,List<NameValuePair> PostNameValuePairList)
	{
		try
		{
			HttpPost httpPost;
			// Query pairs are form-encoded as UTF-8 and appended after "?", so pairs a=1 and b="x
			// y" give Url?a=1&b=x+y; a Url that already has a query would end up with a second
			// "?".
			if (GetNameValuePairList != null && GetNameValuePairList.size() > 0)
			{
				httpPost = new HttpPost(Url + "?" + URLEncodedUtils.format(GetNameValuePairList, "UTF-8"));
			}
			else
			{
				httpPost = new HttpPost(Url);
			}
			// With a null or empty list the POST is sent with no body at all.
			if (PostNameValuePairList != null && PostNameValuePairList.size() > 0)
			{
				httpPost.setEntity(new UrlEncodedFormEntity(PostNameValuePairList, "UTF-8"));
			}	
			
			// The stored cookies are sent in one Cookie header, each as name=value only.
			if (mCookieList != null)
			{
				for (int CookieCount = 0; CookieCount < mCookieList.size(); CookieCount++)
				{
					// Each pass reads the header built so far and replaces it with that value plus
					// "; name=value", so cookies a=1 then b=2 end as "a=1; b=2".
					httpPost.setHeader("Cookie", (CookieCount > 0 ? httpPost.getFirstHeader("Cookie").getValue() + "; " : "") + mCookieList.get(CookieCount).getName() + "=" + mCookieList.get(CookieCount).getValue());
				}
			}
			
			// A new client starts with an empty cookie store, so cookies survive between calls
			// only through mCookieList.
			HttpClient httpClient = new DefaultHttpClient();	   // 创建HttpClient对象.
			// Both limits are 20000 ms: one for opening the connection, one for waiting on data
			// from the socket.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
				
			HttpResponse httpResponse = httpClient.execute(httpPost);
				
			//判断是否请求成功
	        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        {
	        	httpClient.getConnectionManager().shutdown();
	        	return null;
	        }
	        // 获取cookies
	        // 仅保存非空的CookieList
	        CookieStore mCookieStore = ((AbstractHttpClient)httpClient).getCookieStore();
        	// The store holds only cookies set during this call; an empty result keeps the earlier
        	// list, so a reply without Set-Cookie does not drop the session.
        	List<Cookie> CookieList = mCookieStore.getCookies();
        	if (CookieList != null && CookieList.size() > 0)
        	{
        		mCookieList = CookieList;
        	}
	        
	        // UTF-8 is used only when the response declares no charset.
	        String ContentStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			
			return ContentStr;
		}
		catch(ConnectException e)
		{
			Log.i("TAG", e.toString()); 
			Log.i("TAG", "无法连接到网络！");
			return null;
		}
		catch(SocketTimeoutException e)
		{
			Log.i("TAG", e.toString());
			Log.i("TAG", "连接超时");
			return null;
		}
		catch(Exception e)
		{
			Log.i("TAG",e.toString());
			Log.i("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
			return null;
		}
	}
	
	// 发送HTTP请求
	public String HttpRequest(String Url,
			List<NameValuePair> GetNameValuePairList,
			List<NameValuePair> PostNameValuePairList,
			CookieStore cookieStore)
	{
		// Builds and sends the request exactly like the three-argument overload, also logging each
		// cookie name it adds.
		try
		{
			HttpPost httpPost;
			if (GetNameValuePairList != null && GetNameValuePairList.size() > 0)
			{
				httpPost = new HttpPost(Url + "?" + URLEncodedUtils.format(GetNameValuePairList, "UTF-8"));
			}
			else
			{
				httpPost = new HttpPost(Url);
			}
			if (PostNameValuePairList != null && PostNameValuePairList.size() > 0)
			{
				httpPost.setEntity(new UrlEncodedFormEntity(PostNameValuePairList, "UTF-8"));
			}
			
			if (mCookieList != null)
			{
				for (int CookieCount = 0; CookieCount < mCookieList.size(); CookieCount++)
				{
					httpPost.setHeader("Cookie", (CookieCount > 0 ? httpPost.getFirstHeader("Cookie").getValue() + "; " : "") + mCookieList.get(CookieCount).getName() + "=" + mCookieList.get(CookieCount).getValue());
					Log.i("TAG", mCookieList.get(CookieCount).getName());
				}
			}
			
			HttpClient httpClient = new DefaultHttpClient();	   // 创建HttpClient对象.	
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
				
			HttpResponse httpResponse = httpClient.execute(httpPost);
				
			//判断是否请求成功
	        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        {
	        	httpClient.getConnectionManager().shutdown();
	        	return null;
	        }
	        // 获取cookies
	        CookieStore mCookieStore = ((AbstractHttpClient)httpClient).getCookieStore();
        	// Unlike the other overload, this always replaces the list, so a 200 reply that sets
        	// no cookies leaves it empty and later requests send no Cookie header.
        	mCookieList = mCookieStore.getCookies();
	        
	        String ContentStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			
			return ContentStr;
		}
		catch(ConnectException e)
		{
			Log.i("TAG", e.toString()); 
			Log.i("TAG", "无法连接到网络！");
			return null;
		}
		catch(SocketTimeoutException e)
		{
			Log.i("TAG", e.toString());
			Log.i("TAG", "连接超时");
			return null;
		}
		catch(Exception e)
		{
			Log.i("TAG",e.toString());
			Log.i("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
			return null;
		}
	}
	
	/**
	 * Plain form POST with no query pairs; mCookieList is neither sent nor updated.
	 */
	public String HttpPost(String Url,List<NameValuePair> NameValuePairList)
	{
		try
		{
			HttpPost httpPost = new HttpPost(Url);
			if (NameValuePairList != null && NameValuePairList.size() > 0)
			{
				httpPost.setEntity(new UrlEncodedFormEntity(NameValuePairList, "UTF-8"));
			}	
			
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000); 
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000); 
				
			HttpResponse httpResponse = httpClient.execute(httpPost);
				
			//判断是否请求成功
	        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        {
	        	httpClient.getConnectionManager().shutdown();
	        	return null;
	        }
	        
	        // Without a charset argument the body falls back to ISO-8859-1 when the response
	        // declares none, unlike HttpRequest's UTF-8.
	        String ContentStr = EntityUtils.toString(httpResponse.getEntity());
				
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			
			return ContentStr;
		}
		catch(ConnectException e)
		{
			Log.i("TAG", "无法连接到网络！"); 
			Log.i("TAG", e.toString());
			return null;
		}
		catch(SocketTimeoutException e)
		{
			Log.i("TAG", "连接超时" );
			Log.i("TAG", e.toString());
			return null;
		}
		catch(Exception e)
		{
			Log.i("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
			Log.i("TAG",e.toString());
			return null;
		}
	}
	
	/**
	 * GET with the same UTF-8 query encoding as HttpRequest, and no cookies sent or stored.
	 */
	public String HttpGet(String Url,List<NameValuePair> NameValuePairList)
	{
		try
		{
			HttpGet httpGet;
			if (NameValuePairList != null && NameValuePairList.size() > 0)
			{
				httpGet = new HttpGet(Url + "?" + URLEncodedUtils.format(NameValuePairList, "UTF-8"));
			}
			else
			{
				httpGet = new HttpGet(Url);
			}	
			
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000); 
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000); 
			
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
				
			//判断是否请求成功
	        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        {
	        	httpClient.getConnectionManager().shutdown();
	        	return null;
	        }
	        
	        String ContentStr = EntityUtils.toString(httpResponse.getEntity());
				
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			
			return ContentStr;
		}
		catch(ConnectException e)
		{
			Log.i("TAG", "无法连接到网络！"); 
			Log.i("TAG", e.toString());
			return null;
		}
		catch(SocketTimeoutException e)
		{
			Log.i("TAG", "连接超时" );
			Log.i("TAG", e.toString());
			return null;
		}
		catch(Exception e)
		{
			Log.i("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
			Log.i("TAG",e.toString());
			return null;
		}
	}
	
	/**
	 * Returns whatever list was last stored, or null before any; handing it to SetCookieList on
	 * another instance carries the session across.
	 */
	public List<Cookie> GetCookieList()
	{
		return mCookieList;
	}
	
	/**
	 * Replaces the shared list; passing null stops Cookie headers from being sent.
	 */
	public void SetCookieList(List<Cookie> CookieList)
	{
		mCookieList = CookieList;
	}
}
