package com.calvodex.o365.server.troubleShooting;

public class TroubleShootingHandler {

}
