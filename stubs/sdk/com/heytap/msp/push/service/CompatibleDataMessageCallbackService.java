// Stand-in for HeyTap/OPPO Push's CompatibleDataMessageCallbackService (not served by any
// registry): the older callback service; it takes its messages as DataMessageCallbackService does.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
