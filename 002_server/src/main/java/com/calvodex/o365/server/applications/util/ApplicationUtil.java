package com.calvodex.o365.server.applications.util;

public class ApplicationUtil {

}
