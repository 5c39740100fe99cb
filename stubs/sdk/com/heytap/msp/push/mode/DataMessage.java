// Stand-in for HeyTap/OPPO Push's DataMessage (not served by any registry): the pass-through
// content.
package com.heytap.msp.push.mode;

public class DataMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
