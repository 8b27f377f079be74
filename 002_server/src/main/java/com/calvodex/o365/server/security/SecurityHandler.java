package com.calvodex.o365.server.security;

public class SecurityHandler {

}
