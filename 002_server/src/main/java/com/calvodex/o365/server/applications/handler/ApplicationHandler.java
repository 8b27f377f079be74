package com.calvodex.o365.server.applications.handler;

public class ApplicationHandler {

}
