package com.calvodex.o365.server.roboupdate;

public class RoboUpdateHandler {

}
