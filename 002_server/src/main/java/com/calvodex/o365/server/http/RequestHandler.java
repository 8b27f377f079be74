package com.calvodex.o365.server.http;

public class RequestHandler {

}
