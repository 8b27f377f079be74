/*
 * Turns a thrown exception into a JSON error reply on a servlet response. The Throwable overloads
 * choose or build an APFExceptionHandler, and the handler overloads log it and map its error code
 * to the HTTP status and body. fillJSONResponse writes the body and closes the writer. Failures
 * while replying are logged, not thrown.
 */
package com.calvodex.wsmfw.apf.common.exception;

import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServletUtils {

	private static final Logger LOGGER = Logger.getLogger(ServletUtils.class.getName());
	public static void fillErrorResponse(APFExceptionHandler exceptionHandler, HttpServletResponse response) {

		fillErrorResponse(exceptionHandler, response, null);
	}

	public static void fillErrorResponse(HttpServletResponse response, Throwable throwable) {

		fillErrorResponse(response, throwable, null);
	}

	public static void fillErrorResponse(APFExceptionHandler exceptionHandler, HttpServletResponse response, JSONObject inputs) {
		try {
			exceptionHandler.logException();
			APFErrorCode errorCode = exceptionHandler.getErrorCode();
			response.setStatus(errorCode.getHttpStatus());

			JSONObject errorResponseObj = new JSONObject();
			errorResponseObj.put("ERROR_CODE",errorCode);
			errorResponseObj.put("MESSAGE", errorCode.getCode());
			errorResponseObj.put("CLIENT_MESSAGE", errorCode.getMessage());

			if(inputs != null) {
				// Inputs are copied after the three fixed fields, so an input key such as MESSAGE
				// replaces the fixed value.
				inputs.keys().forEachRemaining(key -> errorResponseObj.put(key,inputs.get(key)));
			}

			fillJSONResponse(errorResponseObj, response);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending error response", e);
		}
	}

	public static void fillErrorResponse(HttpServletResponse response, Throwable throwable, JSONObject inputs) {
		APFExceptionHandler handler;
		if (throwable instanceof APFException) {
			handler = (APFException) throwable;
		} else if (throwable instanceof UndeclaredThrowableException) {
			// Unwrapped two levels, to the cause of the undeclared throwable, so an APFException
			// inside a checked exception keeps its own error code. Anything else is wrapped in a
			// new APFException.
			UndeclaredThrowableException zohoException = (UndeclaredThrowableException) throwable;
			Throwable exception = zohoException.getUndeclaredThrowable().getCause();
			if (exception instanceof APFException) {
				handler = (APFException) exception;
			} else {
				handler = new APFException(exception);
			}
		} else {
			handler = new APFException(throwable);
		}

		fillErrorResponse(handler, response, inputs);
	}

	public static void fillJSONResponse(JSONObject responseObj, HttpServletResponse response) {

		fillJSONResponse(responseObj.toString(), response);
	}

	public static void fillJSONResponse(String resposeString, HttpServletResponse response) {
		PrintWriter out;
		try {
			// Set before getWriter, because the servlet response only applies the charset when it
			// is set before the writer is obtained.
			response.setContentType("application/json;charset=UTF-8");
			out = response.getWriter();
			out.println(resposeString);
			// After close, nothing more can be written to this response.
			out.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending response", e);
		}

	}
}
