/*
 * Extracts versioned Venus model files from the APK assets into files/venus_model_6/ and
 * configures one shared LiveVenus engine with their paths. Everything is lazy through holder
 * classes. The first access to ModelPathsHolder creates the engine, asks it for its model version
 * strings, and ensures that each model file exists on disk. The first getVenus then passes those
 * paths to that same engine. When a file for a new version has to be copied, older layout
 * directories and older versions of the same model family are deleted first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import android.content.Context;

import com.torletro.youcammakeup.jniproxy.StringVector;
import com.pf.common.PfCommon;
import com.pf.common.android.ApkAssets;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.ZipException;

public class VenusModelLoader {

   /**
    * The first call runs ModelPathsHolder's class initialisation, which can do file I/O. If it
    * throws, later accesses fail with NoClassDefFoundError under the JVM's class-init rules.
    */
   public static VenusModelLoader.ModelPathsHolder getPaths() {
      return VenusModelLoader.ModelPathsHolder.instance;
   }

   public static LiveVenus getVenus() {
      return VenusModelLoader.VenusInstanceHolder.venus;
   }

   /**
    * Failure is only logged. The path reused is the one computed once in ModelPathsHolder.
    */
   public static void applyHairDyePaths() {
      String segPath = VenusModelLoader.ModelPathsHolder.instance.segPath;
      if (!getVenus().setHairDyeLiveModelPaths(segPath)) {
         Log.wtf("VenusModel", "SetHairDyeLiveModelPaths failed: " + segPath, new NotAnError());
      }
   }

   /**
    * The prefix and suffix identify every version of one model family and are used only to find
    * stale files. fileName is the current version's file name, used both under the model/ assets
    * and on disk.
    */
   private final String namePrefix;
   private final String nameSuffix;
   private final String fileName;

   private VenusModelLoader(String namePrefix, String nameSuffix, String fileName) {
      this.namePrefix = namePrefix;
      this.nameSuffix = nameSuffix;
      this.fileName = fileName;
   }

   /**
    * Copies only when the local file is absent. For example, fileName "YMK_Davinci_A.cade" reads
    * asset "model/YMK_Davinci_A.cade" and returns "<filesDir>/venus_model_6/YMK_Davinci_A.cade".
    */
   private static String ensureModelFile(VenusModelLoader model) {
      Context context = PfCommon.getContext();
      String assetPath = "model/" + model.fileName;
      String localPath = getVenusModelDir(context) + model.fileName;
      File file = new File(localPath);
      if (!file.exists()) {
         // Cleanup happens only when a copy is needed, so an up-to-date install never touches
         // other files.
         cleanupOldModels(context, model);
         try {
            copyModelAsset(context, assetPath, file);
         } catch (IOException e) {
            throw new RuntimeException("Cannot copy model. fileName=" + model.fileName, e);
         }
      }
      return localPath;
   }

   /**
    * Deletes venus_model/ and venus_model_2 through venus_model_5 (i runs 2..5). It leaves
    * venus_model_6 intact, so files copied earlier in the same run survive.
    */
   private static void cleanupOldModels(Context context, VenusModelLoader model) {
      FileUtils2.deleteRecursively(new File(getFilesPath(context, "venus_model/")));
      for (int i = 2; i < 6; i++) {
         FileUtils2.deleteRecursively(new File(getFilesPath(context, "venus_model_" + i)));
      }
      deleteStaleModels(context, model);
   }

   private static void deleteStaleModels(Context context, VenusModelLoader model) {
      deleteMatching(new File(getVenusModelDir(context)), new FilenameFilter() {
         @Override
         public boolean accept(File dir, String filename) {
            // All three checks must pass. With prefix "seg_init_net_", a file such as
            // "acne_seg_init_net_x.bin" is kept because it does not start with that prefix.
            return filename.startsWith(model.namePrefix)
                  && filename.endsWith(model.nameSuffix)
                  && !filename.equals(model.fileName);
         }
      });
   }

   private static void deleteMatching(File dir, FilenameFilter filter) {
      // listFiles gives null if the directory is missing or unreadable; in that case nothing is
      // deleted.
      File[] files = dir.listFiles(filter);
      if (files != null) {
         deleteFiles(files);
      }
   }

   private static void deleteFiles(File... files) {
      for (File f : files) {
         Log.d("VenusModel", "deleteFile=" + f.getAbsolutePath());
         // A file that is already gone counts as deleted. Failures are logged and never thrown.
         if (!f.delete() && f.exists()) {
            Log.w("VenusModel", "Delete file failed. file=" + f.getAbsolutePath());
         }
      }
   }

   private static String getVenusModelDir(Context context) {
      String subdir = "venus_model_6/";
      return getFilesPath(context, subdir);
   }

   /**
    * relativePath is appended as given. Callers that pass a trailing slash can append a file name
    * directly.
    */
   static String getFilesPath(Context context, String relativePath) {
      return context.getFilesDir().getAbsolutePath() + "/" + relativePath;
   }

   /**
    * Creates the parent directory, then tries extraction up to five times, swallowing
    * ZipException. A sixth attempt outside the loop lets any exception reach the caller. Other
    * IOExceptions escape on the first attempt.
    */
   static void copyModelAsset(Context context, String assetPath, File out) throws IOException {
      File outdated = out.getParentFile();
      if (!outdated.isDirectory() && !outdated.mkdirs()) {
         throw new IOException("Could not create directory at " + outdated.getAbsolutePath());
      } else {
         int tryCount = 5;
         for (int ex = 0; ex < tryCount; ++ex) {
            try {
               ApkAssets.extractAsset(context, assetPath, out);
               return;
            } catch (ZipException e) {
               // retry the extraction
            }
         }
         ApkAssets.extractAsset(context, assetPath, out);
      }
   }

   /**
    * In each model subclass, the engine's version string is used as the whole file name, while the
    * prefix and suffix only drive stale-file deletion.
    */
   private static final class AcneLevelModel extends VenusModelLoader {
      private AcneLevelModel(VenusModelLoader.ModelVersions versions) {
         super("acne_level_init_net_", ".bin", versions.acneLevelVersion);
      }
   }

   private static final class AcneSegModel extends VenusModelLoader {
      private AcneSegModel(VenusModelLoader.ModelVersions versions) {
         super("acne_seg_init_net_", ".bin", versions.acneSegVersion);
      }
   }

   private static final class SegModel extends VenusModelLoader {
      private SegModel(VenusModelLoader.ModelVersions versions) {
         super("seg_init_net_", "_android.bin", versions.hairDyeVersion);
      }
   }

   private static final class VenusRegressorModel extends VenusModelLoader {
      VenusRegressorModel(VenusModelLoader.ModelVersions versions) {
         super("YMK_Venus_", ".regressor", versions.regressorVersion);
      }
   }

   private static final class DavinciCadeModel extends VenusModelLoader {
      DavinciCadeModel(VenusModelLoader.ModelVersions versions) {
         super("YMK_Davinci_", ".cade", versions.cadeVersion);
      }
   }

   /**
    * Version strings come from the engine by index: internal versions give cade 0, regressor 1,
    * classifier 2; hair colour gives 0; acne detection gives seg 0 and level 1.
    */
   private static final class ModelVersions {
      final String cadeVersion;
      final String regressorVersion;
      final String classifierVersion;
      final String hairDyeVersion;
      final String acneSegVersion;
      final String acneLevelVersion;

      ModelVersions(LiveVenus venus) {
         StringVector version = new StringVector();
         int result = venus.getInternalModelVersion(version);
         // A non-zero result means failure and is shown in hex. The boolean version queries below
         // instead fail on false.
         if (result != 0) {
            throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
         }
         this.cadeVersion = version.get(0);
         this.regressorVersion = version.get(1);
         this.classifierVersion = version.get(2);
         StringVector segVersion = new StringVector();
         if (!venus.getHairColorModelVersion(segVersion)) {
            throw new RuntimeException("GetHairColorModelVersion failed.");
         }
         this.hairDyeVersion = segVersion.get(0);
         StringVector acneDetectionVersion = new StringVector();
         if (!venus.getAcneDetectionModelVersion(acneDetectionVersion)) {
            throw new RuntimeException("GetAcneDetectionModelVersion failed.");
         }
         this.acneSegVersion = acneDetectionVersion.get(0);
         this.acneLevelVersion = acneDetectionVersion.get(1);
         Log.d("VenusModel", "cade=" + this.cadeVersion +
               ",  regressor=" + this.regressorVersion +
               ", classifier=" + this.classifierVersion +
               ", hairDye=" + this.hairDyeVersion +
               ", acneSeg=" + this.acneSegVersion +
               ", acneLevel=" + this.acneLevelVersion);
      }
   }

   /**
    * Class initialisation runs initVenus once, on the first getVenus.
    */
   private static class VenusInstanceHolder {
      static final LiveVenus venus = initVenus();

      private static LiveVenus initVenus() {
         VenusModelLoader.ModelPathsHolder h = VenusModelLoader.getPaths();
         LiveVenus venus = h.venus;

         try {
            // An exception here is logged and rethrown. The hair-dye and acne setters report
            // failure by returning false, which is only logged, so the engine is still returned.
            venus.setInternalModelPaths(h.cadePath, h.regressorPath, h.classifierPath);
            if (!venus.setHairDyeModelPaths(h.segPath)) {
               Log.wtf("VenusModel", "", new NotAnError("SetHairDyeModelPaths failed" + h.segPath));
            }

            if (!venus.setAcneDetectionModelPaths(h.acneSegPath, h.acneLevelPath)) {
               Log.wtf("VenusModel", "", new NotAnError("SetAcneDetectionModelPaths failed" + h.acneSegPath));
            }

            return venus;
         } catch (Throwable e) {
            Log.wtf("VenusModel", "BaseVenus.SetInternalModelPaths()", e);
            throw Exceptions.propagate(e);
         }
      }
   }

   private static class ModelPathsHolder {
      /**
       * Built once, on first access to this class.
       */
      static final VenusModelLoader.ModelPathsHolder instance = createPaths();
      final LiveVenus venus;
      final String cadePath;
      final String regressorPath;
      final String classifierPath;
      final String segPath;
      final String acneSegPath;
      final String acneLevelPath;

      private ModelPathsHolder(LiveVenus venus, String cadePath, String regressorPath, String classifierPath, String segPath, String acneSegPath, String acneLevelPath) {
         this.venus = venus;
         this.cadePath = cadePath;
         this.regressorPath = regressorPath;
         this.classifierPath = classifierPath;
         this.segPath = segPath;
         this.acneSegPath = acneSegPath;
         this.acneLevelPath = acneLevelPath;
      }

      /**
       * The engine must exist first because every file name comes from its reported versions. The
       * classifier is never extracted; its path comes from getClassifierPath instead.
       */
      private static VenusModelLoader.ModelPathsHolder createPaths() {
         LiveVenus venus = newVenus();
         VenusModelLoader.ModelVersions versions = new VenusModelLoader.ModelVersions(venus);

         try {
            String cadePath = VenusModelLoader.ensureModelFile(new VenusModelLoader.DavinciCadeModel(versions));
            String regressorPath = VenusModelLoader.ensureModelFile(
                    new VenusModelLoader.VenusRegressorModel(versions));
            String classifierPath = getClassifierPath(venus, versions);
            String segPath = VenusModelLoader.ensureModelFile(new VenusModelLoader.SegModel(versions));
            String acneSegPath = VenusModelLoader.ensureModelFile(new VenusModelLoader.AcneSegModel(versions));
            String acneLevelPath = VenusModelLoader.ensureModelFile(new VenusModelLoader.AcneLevelModel(versions));
            return new VenusModelLoader.ModelPathsHolder(venus, cadePath, regressorPath, classifierPath, segPath, acneSegPath, acneLevelPath);
         } catch (Throwable e) {
            throw Exceptions.propagate(e);
         }
      }

      // Uses VenusFactory when it is present, otherwise falls back to the default implementation.
      private static LiveVenus newVenus() {
         try {
            // Any Throwable, such as a missing class or a failure inside newInstance, logs a
            // warning and falls back to a plain LiveVenus.
            Class<?> factoryClass = Class.forName("rashi.face.beauty.makeup.camera.onetapmakeover.core.VenusFactory");
            Method method = factoryClass.getDeclaredMethod("newInstance");
            return (LiveVenus) method.invoke(null);
         } catch (Throwable e) {
            Log.w("VenusModel", "newInstance", e);
            return new LiveVenus();
         }
      }

      /**
       * Gives the transformed classifier version when the engine implements StringProcessor,
       * otherwise an empty string, which is then passed to setInternalModelPaths.
       */
      private static String getClassifierPath(LiveVenus venus, VenusModelLoader.ModelVersions versions) {
         return venus instanceof StringProcessor ? ((StringProcessor)venus).transform(versions.classifierVersion) : "";
      }
   }
}
