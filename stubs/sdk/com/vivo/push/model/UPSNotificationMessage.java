// Stand-in for vivo Push's notification message (not served by any registry): the app only logs
// the click.
package com.vivo.push.model;

public class UPSNotificationMessage {
}
