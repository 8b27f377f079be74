package com.calvodex.o365.server.ip;

public class IPInfoProvider {

}
