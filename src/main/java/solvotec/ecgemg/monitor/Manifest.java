/*
 * Holds the app's MAPS_RECEIVE permission name as a string constant.
 */
package solvotec.ecgemg.monitor;

public final class Manifest { 
    public static final class permission { 
        public static final String MAPS_RECEIVE = "solvotec.ecgemg.monitor.permission.MAPS_RECEIVE";
    } 
}
