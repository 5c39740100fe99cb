// Stand-in for vivo Push's pass-through message (not served by any registry): the app only logs
// its arrival.
package com.vivo.push.model;

public class UnvarnishedMessage {
}
