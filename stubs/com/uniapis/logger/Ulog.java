/*
 * Stand-in for the outside logger com.uniapis.logger.Ulog, which no registry serves: it only
 * passes each message on to slf4j.
 */
package com.uniapis.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ulog {

    private static final Logger logger=LoggerFactory.getLogger(Ulog.class);

    public static void info(String message){
        logger.info(message);
    }

    public static void error(String message){
        logger.error(message);
    }

    public static void debug(String message){
        logger.debug(message);
    }
}
