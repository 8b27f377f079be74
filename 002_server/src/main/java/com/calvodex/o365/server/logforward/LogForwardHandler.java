package com.calvodex.o365.server.logforward;

public class LogForwardHandler {

}
