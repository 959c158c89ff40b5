/*
 * Gson-parsed reply carrying a single uuid string, which defaults to an empty string.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class UuidResponse extends GsonBaseResponse
{
  private final String uuid;

  public UuidResponse()
  {
    this.uuid = "";
  }

  public String getUuid()
  {
    return this.uuid;
  }
}
