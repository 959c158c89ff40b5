/*
 * Reports whether a Gson-parsed reply's status maps to OK; ERROR, UNKNOWN_STATUS and any other
 * status give false.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class SuccessResponse extends GsonBaseResponse
{
  public boolean isSuccess()
  {
    return YMKNetworkAPI.ResponseStatus.OK == getResponseStatus();
  }
}
