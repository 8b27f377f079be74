package com.calvodex.o365.server.util;

public class PostBuildUpdateUtil {

}
