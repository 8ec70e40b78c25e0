package com.quatalor.launcher;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Packed by ServerServiceTest into a jar in APP_HOME/lib; the child process has it nowhere else.
 */
public class LibServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.getWriter().print("served from lib");
	}
}
