package cn.garlavik.aq.testing;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.aq.AQFileHelper;
import cn.garlavik.aq.core.engine.leela.LeelaConfig;
import cn.garlavik.aq.core.engine.pachi.PachiBook;
import cn.garlavik.aq.core.engine.ray.RayFiles;
import cn.garlavik.lib.base.util.FileUtil;

/**
 * Puts the engines' files where the app looks for them, as its first start and its downloads do,
 * so the engines start at once.
 */
public class EngineFiles {

    /** Leela's bundled weight at its default path, as the AI page copies it. */
    public static void installLeelaWeight() {
        File weight = new File(LeelaConfig.DEFAULT_WEIGHT);
        // The default path's folder may not exist on a fresh run, and the copy needs it.
        weight.getParentFile().mkdirs();
        FileUtil.copyRawResource(RuntimeEnvironment.getApplication(), weight, R.raw.leelaz_default_weight);
    }

    /** The AQ networks of stubs/, in the folder the download fills. */
    public static void installAqNetworks() throws IOException {
        // A relative path, so tests must run from the folder that holds stubs/.
        File networks = new File("stubs/www/files.example/resources/AQ");
        File policy = new File(AQFileHelper.getPolicyFileName());
        // Only the policy file's folder is made, and the value file is taken to lie beside it.
        policy.getParentFile().mkdirs();
        // REPLACE_EXISTING lets tests install again in the same run.
        Files.copy(new File(networks, "AQPolicy.pb").toPath(), policy.toPath(), REPLACE_EXISTING);
        Files.copy(new File(networks, "AQValue.pb").toPath(), new File(AQFileHelper.getValueFileName()).toPath(), REPLACE_EXISTING);
    }

    /** Pachi's book and Ray's parameter folders, which their panels look for before they start the engine. */
    public static void installPachiAndRayFiles() throws IOException {
        // Empty entries are enough, since the panels only look for them. createNewFile on an
        // existing file just returns false.
        new File(PachiBook.getBookPath()).createNewFile();
        new File(RayFiles.getSimParamsPath()).mkdirs();
        new File(RayFiles.getUctParamsPath()).mkdirs();
    }
}
