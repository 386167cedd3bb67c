/*
 * Wraps three session or decoder operations as Actions by kind: 0 asks the native client for a key
 * frame when the session is running with a handle, 1 disconnects the session, and any other kind
 * resets the decoder.
 */
package app.stream;

import action.Action;
import kotlin.Unit;

public final class RequestKeyFrameAction implements Action {
    public final int kind;
    public final Object target;
    public RequestKeyFrameAction(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override
    public final Object run() {
        switch (this.kind) {
            case 0: {
                NetworkSession net = (NetworkSession) this.target;
                if (net.running && net.nativeHandle != 0) net.client.requestKeyFrame(net.nativeHandle);
                break;
            }
            case 1: ((NetworkSession) this.target).disconnect(); break;
            default: ((VideoDecoder) this.target).reset(); break;
        }
        return Unit.INSTANCE;
    }
}
