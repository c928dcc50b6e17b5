package dfu;

import com.realsil.sdk.dfu.core.DfuThreadCallback;

/**
 * Adds a notification of service connection changes, passing the controller.
 */
public abstract class ServiceConnectionCallback extends DfuThreadCallback {
  /**
   * 服务连接状态变化.
   *
   * @param connected  true,为连接状态,false为断开状态
   * @param controller 服务控制类
   */
  public abstract void onServiceConnectionStateChange(boolean connected, DfuController controller);
}
