/*
 * Wraps a servlet request with checked access to parameters and escaped attributes. getParameter
 * returns the parameter only after validateString finds none of a set of characters and substrings
 * in it, and throws otherwise; the Invalidate variants skip the check or the escaping.
 * getSite_name derives the host from the request URL, and the remaining methods pass straight
 * through to the wrapped request.
 */
package com.zalnobex.lib.web;

import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class KHttpServletRequest {

	private HttpServletRequest request = null;

	public KHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Returns null unchanged; any value containing a comma, a semicolon, two hyphens, a backslash,
	 * a greater-than or less-than sign, or the lowercase substring script makes it throw a
	 * ServletException whose message ends with the value in brackets. The match is case-sensitive,
	 * so SCRIPT passes.
	 */
	private String validateString(String value) throws ServletException {
		
		if (value == null)
			return value;

		if (value.indexOf(",") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(,)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));		
		}
		if (value.indexOf(";") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(;)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		if (value.indexOf("--") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(--)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		
		if (value.indexOf("\\") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(\\)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		if (value.indexOf("\\") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(\\)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}

		if (value.indexOf(">") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(>)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		if (value.indexOf("<") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(<)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		
		if (value.indexOf("<") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\ufffd(<)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		if (value.indexOf("script") >= 0) {
			throw new ServletException(String.format("\u8373\u80b4\uff6d\uff63\u7e3a\uff6a\u8b41\ufffd\u87c4\u601c\ufffd\ufffd(script)\u7e3a\u5fa1\uff7d\uff7f\u9015\uff68\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd[%s]",value));
		}
		
		return value;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}
	
	public String getParameter(String name) throws Exception {		
		return validateString(request.getParameter(name));
	}

	/**
	 * Returns the raw parameter without validateString, so none of its characters are rejected.
	 */
	public String getParameterInvalidate(String name) throws Exception {
		return request.getParameter(name);
	}

	public String getSite_name() {
		
		String str = request.getRequestURL().toString(); 
		
		String path = request.getContextPath(); 
		
		int len = str.lastIndexOf(path) + path.length() ;
		String server_site = str.substring(0,len);		
		
		int p1 = server_site.indexOf("/") + 2;// https://
		int p2 = server_site.indexOf(":", p1);
		
		if ( p2 < 0 ){
			p2 = server_site.indexOf("/", p1);
		}
		
		String site_name = server_site.substring(p1, p2);
							
		return site_name;
	}

	/**
	 * HTML-escapes the value before storing it; the ampersand is replaced first so the entities
	 * added after it are not escaped again, and a<b is stored as a&lt;b. A null value throws
	 * NullPointerException. A String-typed argument picks this overload at compile time; arguments
	 * of other static types are stored unescaped.
	 */
	public void setAttribute(String name, String value) {
		String v = value.replaceAll("&", "&amp;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;")
				.replaceAll("\"", "&quot;")
				.replaceAll("'", "&#39;");		
		request.setAttribute(name, v);
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}
	
	/**
	 * Stores the value unescaped, like the Object overload, whatever its type.
	 */
	public void setAttributeInvalidate(String name, Object value) {
		request.setAttribute(name, value);
	}

	public StringBuffer getRequestURL() {
		return request.getRequestURL();
	}

	public String getContextPath(){
		return request.getContextPath(); 
	}
	
	public HttpSession getSession() {
		return request.getSession();
	}

	public String getServletPath() {
		return request.getServletPath();
	}
	
	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public Enumeration<String> getHeaderNames()
	{
		return request.getHeaderNames();
	}

	
	public String getRemoteHost(  )
	{
		return request.getRemoteHost();
	}
	
	public RequestDispatcher getRequestDispatcher(String url)
	{
		return request.getRequestDispatcher(url);
	}
	
	public String getQueryString(){
		return request.getQueryString();
	}
}
