/*
 * Reads shop tiles and the server clock through endpoints in NetworkService.initResponse.misc.
 * Each call waits for NetworkService.ready(), posts without retry on NetworkService's executor and
 * parses the body. listTiles sends a tile name and uses the cache callback. getServerTime returns
 * a timestamp string whenever a body arrives, using the device clock when the reply has none.
 */
package com.torletro.beautycircle.model.network;

import android.text.TextUtils;

import com.torletro.beautycircle.model.ServerTime;
import com.torletro.beautycircle.model.Tile;
import com.renvivel.model.Model;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public class TileNetwork {
    /**
     * The two tileName values offered for listTiles. They are public static and not final, so
     * other code can reassign them.
     */
    public static String smallTileName = "SHOP_TILE_S";
    public static String largeTileName = "SHOP_TILE_L";

    public static PromisedTask<?, ?, NetworkCommon.PageResult<Tile>> listTiles(final String tileName) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // A missing misc section or tile URL reports NOT_INITIALIZED through fail, and
                // null is returned in place of a request.
                if (NetworkService.initResponse == null || NetworkService.initResponse.misc == null
                        || NetworkService.initResponse.misc.listTile == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.misc.listTile);
                httpRequest.addFormField("tileName", tileName);
                // Async with NetworkService.CacheSetting but no success handler, so no time-gap
                // policy is set here, unlike getCloudConfig.
                httpRequest.setAsync(true);
                httpRequest.setCallback(new NetworkService.CacheSetting());
                return httpRequest;
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, NetworkCommon.PageResult<Tile>>() {
                    @Override
                    protected NetworkCommon.PageResult<Tile> run(String data) {
                        return new NetworkCommon.PageResult<>(Tile.class, data);
                    }
                });
    }

    public static PromisedTask<?, ?, String> getServerTime() {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) throws TaskError {
                if (NetworkService.initResponse == null || NetworkService.initResponse.misc == null
                        || NetworkService.initResponse.misc.getServerTime == null) {
                    // Unlike the other calls, a missing URL does not call fail here; null is
                    // passed on in place of a request.
                    return null;
                }
                return new HttpRequest(NetworkService.initResponse.misc.getServerTime);
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Object, String>() {
                    @Override
                    protected String run(String data) throws TaskError {
                        final ServerTime tile = Model.fromJson(ServerTime.class, data);
                        // An unparsed body or an empty timestamp falls back to the device's
                        // current time in milliseconds, written as a decimal string. Otherwise the
                        // server's timestamp string is returned unchanged.
                        if (tile == null || TextUtils.isEmpty(tile.timestamp)) {
                            return String.valueOf(System.currentTimeMillis());
                        }
                        return tile.timestamp;
                    }
                });
    }
}
