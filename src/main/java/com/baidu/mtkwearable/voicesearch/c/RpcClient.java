/*
 * Sends a JSON request as a frame over the transport and turns the reply frame into a JSON result
 * or a RemoteException. The executor has a single thread, so calls run one at a time in submission
 * order. Each caller gets a Future that completes with the decoded reply or the failure.
 */
package com.baidu.mtkwearable.voicesearch.c;

import android.os.RemoteException;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.a.Frame;
import com.baidu.mtkwearable.voicesearch.a.FrameTransport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class RpcClient {
  private ExecutorService executor;
  private FrameTransport transport;

  public RpcClient(FrameTransport transport) {
    this.transport = transport;
    this.executor = Executors.newSingleThreadExecutor();
  }

  /**
   * A reply code of 0 means success, and its payload is decoded. Any other code releases both
   * frames and fails the future with a RemoteException carrying the reply's seq and code.
   */
  public Future<JSONObject> invokeAsync(final int code, final JSONObject params) {
    return executor.submit(new Callable<JSONObject>() {

      public JSONObject call() throws Exception {
        return doInvoke();
      }

      public JSONObject doInvoke() throws Exception {
        if (Log.isLoggable("RPCClient", Log.DEBUG)) {
          Log.d("RPCClient", String.format("rpc invoke code %1$d,params %2$s", code, params));
        }

        // The request payload is the encoded JSON params. Both frames are released on the success
        // path and on the error path once the reply has been read.
        Frame requestFrame = Frame.create(code, Frame.FrameType.REQUEST, (byte) 0,
            JsonCodec.encode(params));

        Frame responseFrame = transport.send(requestFrame);
        if (responseFrame.getCode() == 0) {

          JSONObject result = JsonCodec.decode(responseFrame.getPayload());
          if (Log.isLoggable("RPCClient", Log.DEBUG)) {
            Log.d(
                "RPCClient",
                String.format("rpc invoke code %1$d,params %2$s,result %3$s", code, params, result)
            );
          }

          requestFrame.release();
          responseFrame.release();
          return result;
        }
        requestFrame.release();
        responseFrame.release();
        throw new RemoteException(
            String.format(
                "seq %1$d,code %2$d",
                responseFrame.getSeq(),
                responseFrame.getCode()
            )
        );
      }
    });
  }
}
