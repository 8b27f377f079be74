package com.calvodex.o365.server.common;

public class PowerShellUtil {

}
