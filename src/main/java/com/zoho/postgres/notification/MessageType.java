/*
 * Kind of a notification message passed to MigrationNotifier; INFO is the only kind declared.
 */
package com.zoho.postgres.notification;

public enum MessageType {
    INFO
}
