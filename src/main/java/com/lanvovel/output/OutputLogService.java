package com.lanvovel.output;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the client messages (test results, template and send failures) to the service log.
 */
public class OutputLogService implements ILogService {

    private static final Log log = LogFactory.getLog(OutputLogService.class);

    @Override
    public void info(String str) {
        log.info(str);
    }

    @Override
    public void warn(String str) {
        log.warn(str);
    }

    @Override
    public void error(String str) {
        log.error(str);
    }
}
