/*
 * Plain model of a reply with a status string and a result list of subscription id strings.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class GetSubscriptionIdsResponse extends Model {
    public String status;
    public ArrayList<String> result;
}
