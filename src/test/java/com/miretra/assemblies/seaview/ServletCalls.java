/*
 * Fakes the servlet API with java.lang.reflect.Proxy so tests can run a servlet without a
 * container. config exposes a map as ServletContext attributes. request answers the path info, the
 * method, the parameter map and an empty context path. response records the status, content type
 * and written bytes into an Answer, and serve joins these fakes to the JDK's HTTP server. Any
 * proxied method the handlers do not name returns null, so calling one with a primitive return
 * type throws NullPointerException.
 */
package com.miretra.assemblies.seaview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a servlet's init and doGet without a container: the configuration, the request and the
 * response are made with java.lang.reflect.Proxy, and the response is recorded. It can also put a
 * servlet on a local HTTP server.
 */
class ServletCalls {

  /** What a servlet answered. */
  static class Answer {
    /**
     * Stays 200 unless the servlet calls setStatus or sendError.
     */
    int status = 200;
    String contentType;
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * Decodes as UTF-8, whatever charset the servlet declared.
     */
    String text() throws Exception {
      return body.toString("UTF-8");
    }
  }

  /** A configuration giving the servlet properties as context attributes. */
  static ServletConfig config(final Map attributes) {
    // Only attribute names, attribute lookups and log are answered; getInitParameter and every
    // other call return null, so the servlet's settings must be read as context attributes.
    final ServletContext context = (ServletContext)make(ServletContext.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        if (m.getName().equals("getAttributeNames"))
          return Collections.enumeration(attributes.keySet());
        if (m.getName().equals("getAttribute"))
          return attributes.get(a[0]);
        if (m.getName().equals("log"))
          return null;
        return null;
      }
    });
    return (ServletConfig)make(ServletConfig.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        return m.getName().equals("getServletContext") ? context : null;
      }
    });
  }

  /**
   * Serves GET requests under the given context path on localhost with the servlet, through the
   * JDK's HTTP server; the rest of the path is the servlet's path info.
   */
  static HttpServer serve(final HttpServlet servlet, final String context) throws Exception {
    // Port 0 lets the system pick a free port; callers read it from the returned server's address.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext(context, new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        Answer answer = new Answer();
        try {
          // With context "/data", a request for "/data/a/b.xml" gives path info "/a/b.xml"; the
          // bare context leaves an empty rest, which is passed on as null.
          String path = exchange.getRequestURI().getPath().substring(context.length());
          // Calls service rather than doGet, so the servlet's own dispatch on the method GET runs.
          servlet.service(request("GET", path.length() > 0 ? path : null, null), response(answer));
        } catch (Exception e) {
          answer.status = 500;
        }
        if (answer.contentType != null)
          exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        // A length of -1 tells the JDK server that there is no body, so an empty answer sends
        // headers only.
        exchange.sendResponseHeaders(answer.status, answer.body.size() > 0 ? answer.body.size() : -1);
        answer.body.writeTo(exchange.getResponseBody());
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static HttpServletRequest request(final String pathInfo, final Map parameters) {
    return request("GET", pathInfo, parameters);
  }

  static HttpServletRequest request(final String method, final String pathInfo, final Map parameters) {
    return (HttpServletRequest)make(HttpServletRequest.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        if (m.getName().equals("getPathInfo"))
          return pathInfo;
        if (m.getName().equals("getMethod"))
          return method;
        if (m.getName().equals("getParameterMap"))
          return parameters != null ? parameters : new HashMap();
        if (m.getName().equals("getContextPath"))
          return "";
        return null;
      }
    });
  }

  static HttpServletResponse response(final Answer answer) {
    final ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) {
        answer.body.write(b);
      }
      public boolean isReady() {
        return true;
      }
      public void setWriteListener(WriteListener l) {
      }
    };
    return (HttpServletResponse)make(HttpServletResponse.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        String n = m.getName();
        // Both calls take the status code as the first argument; any message given to sendError is
        // dropped.
        if (n.equals("sendError") || n.equals("setStatus"))
          answer.status = ((Integer)a[0]).intValue();
        else if (n.equals("setContentType"))
          answer.contentType = (String)a[0];
        else if (n.equals("getOutputStream"))
          return out;
        return null;
      }
    });
  }

  private static Object make(Class type, InvocationHandler handler) {
    // Proxies are defined in this class's loader and implement only the one given interface.
    return Proxy.newProxyInstance(ServletCalls.class.getClassLoader(), new Class[] {type}, handler);
  }
}
