package com.zoho.postgres.notification;

import com.zoho.postgres.migrate.MigrationStatus;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

// Tells how the migration goes; the product subclasses it to show the progress to its user
public class MigrationNotifier {

    private static final Logger LOGGER = Logger.getLogger(MigrationNotifier.class.getName());

    public void notify(MigrationStatus status, MessageType type, String message, Object... args) {
        LOGGER.log(Level.INFO, "[{0}] [{1}] :: {2}", new Object[]{type, status.getState(), MessageFormat.format(message, args)});
    }
}
