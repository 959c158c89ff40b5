/*
 * Makes sure the mean face occluder bundle has been extracted from the APK assets into the app's
 * files directory, and returns that directory. If the bundle file is missing, the directory is
 * cleared and the asset is copied again. Any copy failure is thrown as a RuntimeException, so
 * callers never get a directory without the bundle.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import android.content.Context;

import com.pf.common.PfCommon;
import com.pf.common.utility.FileUtils2;

import java.io.File;

public class Object3dModelFiles {
   public static String getObject3dDir() {
      Context context = PfCommon.getContext();
      String objDir = resolveFilesSubdir(context, "object_3d_1/");
      File objBundle = new File(objDir + "/mean_face_occluder.obb");
      if (!objBundle.exists()) {
         // This removes the object_3d_1 tree, the same directory that objDir names, so the copy
         // starts from an empty directory; copyModelAsset then recreates the parent before
         // extracting.
         deleteOldObject3d(context);

         try {
            VenusModelLoader.copyModelAsset(context, "object_3d/mean_face_occluder.obb", objBundle);
         } catch (Throwable e) {
            throw new RuntimeException("Cannot copy object 3d.", e);
         }
      }
      return objDir;
   }

   private static String resolveFilesSubdir(Context context, String subdir) {
      return VenusModelLoader.getFilesPath(context, subdir);
   }
   private static void deleteOldObject3d(Context context) {
      for (int i = 1; i <= 1; i++) {
         String oldObjDescription = "object_3d_" + i;
         FileUtils2.deleteRecursively(new File(resolveFilesSubdir(context, oldObjDescription)));
      }
   }

}
