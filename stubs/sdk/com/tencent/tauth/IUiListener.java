// Stand-in for the Tencent QQ Connect SDK (com.tencent.tauth / com.tencent.connect, not served by any registry):
// the result callback of login, share and user-info requests.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
