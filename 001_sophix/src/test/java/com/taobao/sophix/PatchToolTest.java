/*
 * Tests the tool end to end. Each test assembles small APKs from smali text with the smali
 * assembler, runs Main in a fresh JVM through run() with the same flags users pass, and checks the
 * captured console text and the entries of the written patch jar. All files live under a JUnit
 * TemporaryFolder. Every patch run writes to the same out() directory, so a test reads patchFile()
 * right after the run it is checking, and later runs overwrite it.
 */
package com.taobao.sophix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as its users do, one JVM a command, on APKs assembled from a few lines of smali.
 */
public class PatchToolTest {
    /**
     * Superclass for classes meant to raise no outside reference; the hotfix test expects it to be
     * absent from the listed system references.
     */
    static final String OBJECT = "Ljava/lang/Object;";
    /**
     * An empty class that stays the same on both sides, or serves as a new superclass for Foo.
     */
    static final String BAR = cls("Lcom/a/Bar;", OBJECT, "");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds smali source from the class and super headers followed by body as given, so body must
     * end its own lines with "\n".
     */
    static String cls(String type, String superType, String body) {
        return ".class public " + type + "\n.super " + superType + "\n" + body;
    }

    /**
     * Every method is public static with two registers, enough for the v0-only bodies used here;
     * code lines are joined with newlines.
     */
    static String method(String signature, String... code) {
        return ".method public static " + signature + "\n.registers 2\n" + String.join("\n", code) + "\n.end method\n";
    }

    /**
     * Foo with a static int field initialised to count and a value() that returns value. const/4
     * takes a 4-bit signed literal, so value must lie in -8..7, e.g. "0x2".
     */
    static String foo(String count, String value) {
        return cls("Lcom/a/Foo;", OBJECT, ".field public static count:I = " + count + "\n"
                + method("value()I", "const/4 v0, " + value, "return v0"));
    }

    /**
     * An APK holding classes.dex made of the given classes, and "path=content" entries.
     */
    File apk(String[] classes, String... entries) throws Exception {
        // Each class gets its own numbered file in a fresh folder, and the assembler is given that
        // folder, so all of them go into one dex.
        File src = tmp.newFolder();
        for (int i = 0; i < classes.length; i++) {
            FileUtils.writeStringToFile(new File(src, i + ".smali"), classes[i], StandardCharsets.UTF_8);
        }
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = new File(src, "classes.dex").getPath();
        // assemble returns false on smali errors, which stops the test here instead of later in
        // the patch run.
        assertTrue(Smali.assemble(options, Collections.singletonList(src.getPath())));
        File apk = new File(src, "app.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(Files.readAllBytes(new File(options.outputDexFile).toPath()));
            for (String entry : entries) {
                // Each extra entry is "path=content" split at '=', so the content itself must hold
                // no '='.
                String[] parts = entry.split("=");
                out.putNextEntry(new ZipEntry(parts[0]));
                out.write(parts[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return apk;
    }

    /**
     * A new JVM for each command keeps runs apart from each other and from the test JVM.
     */
    static String run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into stdout, so assertions see log and error lines in one text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot block the child. The
        // exit code is not checked; results are judged from the text alone.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    String patch(File base, File fix, String... options) throws Exception {
        // Eight slots hold the four flag/value pairs in head, then the extra options follow in
        // order.
        String[] args = new String[8 + options.length];
        String[] head = {"-c", "patch", "-s", base.getPath(), "-f", fix.getPath(), "-w", out().getPath()};
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(options, 0, args, head.length, options.length);
        return run(args);
    }

    File out() {
        // a folder whose name ends in "lib" above the output must not move the library paths
        return new File(tmp.getRoot(), "corelib/out");
    }

    File patchFile() {
        return new File(out(), "sophix-patch.jar");
    }

    /**
     * Returns the entry as UTF-8 text, or null when the jar lacks it, which the tests use to
     * assert absence.
     */
    static String entry(File jar, String name) throws Exception {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry(name);
            return entry == null ? null : IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpPrintsEveryOption() throws Exception {
        String output = run("-c", "help");
        for (String option : new String[]{"-s", "-f", "-w", "-k", "-p", "-a", "-e", "-y", "-newAes", "-l", "-res",
                "-resid", "-r", "-o", "-ignore-so", "-patch", "-multi", "-steadyRes", "-checkAppRef", "-application",
                "-checkImageRes"}) {
            // Matching two spaces, the flag and a space means "-r" cannot be satisfied by the
            // "-res" line.
            assertTrue(option, output.contains("  " + option + " "));
        }
    }

    @Test
    public void patchHoldsChangedAndAddedClassesAndJudgesHotfix() throws Exception {
        // Base Foo returns 1; the fix changes only that constant and adds Bar, which extends View.
        File base = apk(new String[]{foo("0x1", "0x1")});
        String output = patch(base, apk(new String[]{foo("0x1", "0x2"), cls("Lcom/a/Bar;", "Landroid/view/View;", "")}));
        assertTrue(output, output.contains("BUILD SUCCESS"));
        // A changed body is reported as MET_MOD_IMPL and a new class as ADD, and both still allow
        // a hotfix, as the manifest shows below.
        assertTrue(output.contains("(MET_MOD_IMPL) Lcom/a/Foo;->value()I") && output.contains("(ADD) Class:Lcom/a/Bar;"));
        assertNotNull(entry(patchFile(), "classes.dex"));
        String manifest = entry(patchFile(), "META-INF/SOPHIX.MF");
        assertTrue(manifest, manifest.contains("Support-Hot: true"));
        // an outside class not known to be public is listed, java/lang/Object is not
        assertTrue(manifest.contains("System-Reference: [\"Landroid/view/View;\"]"));

        // Changing only the static field's initial value gives FID_MOD_INIT and turns hot support
        // off.
        output = patch(base, apk(new String[]{foo("0x2", "0x1")}));
        assertTrue(output.contains("(FID_MOD_INIT) Lcom/a/Foo;->count:I"));
        assertTrue(entry(patchFile(), "META-INF/SOPHIX.MF").contains("Support-Hot: false"));

        // With the same APK on both sides nothing differs, so the build fails and no patch file
        // may exist.
        output = patch(base, base);
        assertTrue(output.contains("BUILD FAILED") && output.contains("no any change found between apk"));
        assertFalse(patchFile().exists());
    }

    @Test
    public void classAndMemberChangesOtherThanBodiesRefuseHotfix() throws Exception {
        // Bar is in both APKs, so each case below changes only Foo.
        File base = apk(new String[]{foo("0x1", "0x1"), BAR});
        String body = method("value()I", "const/4 v0, 0x1", "return v0");
        // Each row is the fix-side Foo and the diff line expected: Foo made final, its superclass
        // changed to Bar, value() removed, and a static initializer added. For the last, the
        // replace turns ".method public static" into ".method static constructor" for <clinit>.
        String[][] cases = {
                {".class public final Lcom/a/Foo;\n.super " + OBJECT + "\n" + body, "(CLZ_UPD_ACCESS) Class:Lcom/a/Foo;"},
                {cls("Lcom/a/Foo;", "Lcom/a/Bar;", body), "(CLZ_UPD_SUPER) Class:Lcom/a/Foo;"},
                {cls("Lcom/a/Foo;", OBJECT, ".field public static count:I = 0x1\n"), "(REMOVE) Lcom/a/Foo;->value()I"},
                {foo("0x1", "0x1") + method("<clinit>()V", "return-void").replace("public static", "static constructor"),
                        "(ADD) Lcom/a/Foo;-><clinit>()V"},
        };
        for (String[] change : cases) {
            String output = patch(base, apk(new String[]{change[0], BAR}));
            // Every one of these kinds must be reported and must force supportHotfix:false.
            assertTrue(output, output.contains(change[1]) && output.contains("supportHotfix:false"));
            assertTrue(entry(patchFile(), "META-INF/SOPHIX.MF").contains("Support-Hot: false"));
        }
    }

    @Test
    public void resourcesGoIntoThePatchAndImagesAreChecked() throws Exception {
        // Same APK on both sides, so only the -res folder brings a change.
        File base = apk(new String[]{BAR});
        File res = tmp.newFolder("res-in");
        // Only a density-specific copy of a.png exists, with none in res/drawable.
        FileUtils.writeStringToFile(new File(res, "res/drawable-xhdpi/a.png"), "png", StandardCharsets.UTF_8);
        String output = patch(base, base, "-res", res.getPath());
        assertTrue(output, output.contains("BUILD SUCCESS"));
        assertEquals("png", entry(patchFile(), "res/drawable-xhdpi/a.png"));
        // No class changed, so the patch holds resources and no dex.
        assertNull(entry(patchFile(), "classes.dex"));
        assertTrue(entry(patchFile(), "META-INF/SOPHIX.MF").contains("Has-Res: true"));

        output = patch(base, base, "-res", res.getPath(), "-checkImageRes", "true");
        // With -checkImageRes, the missing res/drawable copy is listed as " * a.png" and fails the
        // build; once that copy is written, the same run succeeds.
        assertTrue(output.contains(" * a.png") && output.contains("BUILD FAILED"));
        FileUtils.writeStringToFile(new File(res, "res/drawable/a.png"), "png", StandardCharsets.UTF_8);
        assertTrue(patch(base, base, "-res", res.getPath(), "-checkImageRes", "true").contains("BUILD SUCCESS"));
    }

    @Test
    public void changedLibrariesForceColdFixUnlessIgnored() throws Exception {
        // libkeep.so is identical on both sides, while libfoo.so changes in x86 and is new in
        // arm64-v8a.
        File base = apk(new String[]{foo("0x1", "0x1")}, "lib/x86/libkeep.so=same", "lib/x86/libfoo.so=old");
        File fix = apk(new String[]{foo("0x1", "0x2")}, "lib/x86/libkeep.so=same", "lib/x86/libfoo.so=new",
                "lib/arm64-v8a/libfoo.so=new");
        patch(base, fix);
        String manifest = entry(patchFile(), "META-INF/SOPHIX.MF");
        assertTrue(manifest, manifest.contains("Support-Hot: false"));
        // Modified-So keys on the library name without "lib" and ".so", here "foo", and lists
        // every ABI where it changed.
        assertTrue(manifest.contains("Modified-So: {\"foo\":[\"") && manifest.contains("x86") && manifest.contains("arm64-v8a"));
        assertEquals("new", entry(patchFile(), "lib/x86/libfoo.so"));
        // Unchanged libraries are not copied into the patch.
        assertNull(entry(patchFile(), "lib/x86/libkeep.so"));

        // With -ignore-so the libraries are not compared, so the Foo body change alone keeps hot
        // support on.
        patch(base, fix, "-ignore-so", "true");
        manifest = entry(patchFile(), "META-INF/SOPHIX.MF");
        assertTrue(manifest.contains("Support-Hot: true") && !manifest.contains("Modified-So"));
        assertNull(entry(patchFile(), "lib/x86/libfoo.so"));
    }

    @Test
    public void filteredClassesAreLeftOut() throws Exception {
        File filter = tmp.newFile("filter.txt");
        // A class descriptor, a blank line that is skipped, and a package prefix that also covers
        // subpackages such as Lcom/b/c/.
        FileUtils.writeStringToFile(filter, "Lcom/a/Foo;\n\nLcom/b/\n", StandardCharsets.UTF_8);
        String output = patch(apk(new String[]{foo("0x1", "0x1")}),
                apk(new String[]{foo("0x1", "0x2"), BAR, cls("Lcom/b/c/Baz;", OBJECT, "")}), "-l", filter.getPath());
        assertTrue(output.contains("filter compare:Lcom/a/Foo;") && output.contains("filter compare:Lcom/b/c/Baz;"));
        // Filtered classes are reported and left out of the diff, while Bar, outside the filter,
        // is still added.
        assertTrue(output.contains("(ADD) Class:Lcom/a/Bar;") && !output.contains("Class:Lcom/a/Foo;"));
    }

    @Test
    public void coldFixWorkingDirAndSingleThreadOptions() throws Exception {
        File base = apk(new String[]{foo("0x1", "0x1")});
        File fix = apk(new String[]{foo("0x1", "0x2")});
        // Single-threaded compare; without -r the working directory must be gone after the build.
        patch(base, fix, "-multi", "false");
        String dex = entry(patchFile(), "classes.dex");
        assertFalse(new File(out(), "working").exists());

        // Forcing cold fix turns hot support off, and -r keeps the smali under working/.
        String output = patch(base, fix, "-o", "true", "-r", "true");
        assertTrue(output.contains("user select force coldfix") && output.contains("jobs:"));
        assertTrue(entry(patchFile(), "META-INF/SOPHIX.MF").contains("Support-Hot: false"));
        assertTrue(new File(out(), "working/smali/com/a/Foo.smali").exists());
        // The dex must match the single-threaded run byte for byte, so threading does not change
        // the result.
        assertEquals(dex, entry(patchFile(), "classes.dex"));
    }

    @Test
    public void signedPatchVerifies() throws Exception {
        // keytool makes a fresh RSA key pair whose store and key passwords are both "storepass".
        File keystore = new File(tmp.getRoot(), "my.keystore");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass",
                "storepass", "-keypass", "storepass", "-alias", "alias", "-keyalg", "RSA", "-dname", "CN=Patch Test")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File base = apk(new String[]{foo("0x1", "0x1")});
        File fix = apk(new String[]{foo("0x1", "0x2")});
        String output = patch(base, fix, "-k", keystore.getPath(), "-p", "storepass", "-a", "alias", "-e", "storepass");
        assertTrue(output, output.contains("BUILD SUCCESS"));
        // jarsigner -verify checks every entry against the signature, and -certs prints the
        // signer's name, so CN=Patch Test can be matched.
        Process verify = new ProcessBuilder("jarsigner", "-verify", "-verbose", "-certs", patchFile().getPath())
                .redirectErrorStream(true).start();
        String verified = IOUtils.toString(verify.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(verified, verified.contains("jar verified.") && verified.contains("CN=Patch Test"));
        // In verbose output "sm " marks an entry whose signature was verified and which is listed
        // in the manifest; the patch manifest entry must be one of them.
        assertTrue(verified.contains("sm ") && verified.contains("META-INF/SOPHIX.MF"));

        // Without an alias and key password, signing is skipped rather than failed.
        assertTrue(patch(base, fix, "-k", keystore.getPath(), "-p", "storepass").contains("skip sign patch file"));
        // A wrong store password fails the buildPatchDex step, and with it the build.
        output = patch(base, fix, "-k", keystore.getPath(), "-p", "wrong", "-a", "alias", "-e", "storepass");
        assertTrue(output.contains(":buildPatchDex FAILED") && output.contains("BUILD FAILED"));
    }

    @Test
    public void encryptAndDecryptRoundTripWithBothMethods() throws Exception {
        File plain = tmp.newFile("a.jar");
        FileUtils.writeStringToFile(plain, "patch bytes", StandardCharsets.UTF_8);
        // Both methods must round-trip: encrypt into enc*, decrypt that into back*, and compare
        // with the original, since the output keeps the input's file name.
        for (String newAes : new String[]{"false", "true"}) {
            File enc = new File(tmp.getRoot(), "enc" + newAes);
            File back = new File(tmp.getRoot(), "back" + newAes);
            String output = run("-c", "encrypt", "-patch", plain.getPath(), "-y", "KEY", "-w", enc.getPath(), "-newAes", newAes);
            assertTrue(output.contains("encrypt success"));
            assertFalse(FileUtils.contentEquals(plain, new File(enc, "a.jar")));
            run("-c", "decrypt", "-patch", new File(enc, "a.jar").getPath(), "-y", "KEY", "-w", back.getPath(), "-newAes", newAes);
            assertTrue(FileUtils.contentEquals(plain, new File(back, "a.jar")));
        }
        // into the folder that holds the patch: the patch is replaced, not lost
        run("-c", "encrypt", "-patch", plain.getPath(), "-y", "KEY", "-w", tmp.getRoot().getPath());
        assertFalse(FileUtils.readFileToString(plain, StandardCharsets.UTF_8).equals("patch bytes"));
        // Decrypting in place with the default old method restores the original bytes.
        run("-c", "decrypt", "-patch", plain.getPath(), "-y", "KEY", "-w", tmp.getRoot().getPath());
        assertEquals("patch bytes", FileUtils.readFileToString(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void wrongKeyOrMethodOrBlankKeyGivesNoFile() throws Exception {
        File plain = tmp.newFile("a.jar");
        FileUtils.writeStringToFile(plain, "patch bytes", StandardCharsets.UTF_8);
        File enc = new File(tmp.getRoot(), "enc");
        File back = new File(tmp.getRoot(), "back");
        run("-c", "encrypt", "-patch", plain.getPath(), "-y", "KEY", "-w", enc.getPath(), "-newAes", "true");
        String input = new File(enc, "a.jar").getPath();
        // A wrong key under GCM, and then the old method on a new-format file, must both fail
        // without writing back/a.jar.
        run("-c", "decrypt", "-patch", input, "-y", "BAD", "-w", back.getPath(), "-newAes", "true");
        run("-c", "decrypt", "-patch", input, "-y", "KEY", "-w", back.getPath());
        assertFalse(new File(back, "a.jar").exists());
        // A key of a single space counts as empty and is reported as such.
        assertTrue(run("-c", "encrypt", "-patch", plain.getPath(), "-y", " ", "-w", back.getPath()).contains("aes key is empty"));
    }

    @Test
    public void encryptedPatchDecryptsToTheBuiltPatch() throws Exception {
        // -y makes the patch run encrypt its result, here with the new method.
        String output = patch(apk(new String[]{foo("0x1", "0x1")}), apk(new String[]{foo("0x1", "0x2")}),
                "-y", "KEY", "-newAes", "true");
        assertTrue(output.contains("new aes method:true") && output.contains("BUILD SUCCESS"));
        // A zip starts with "PK", so a patch that does not is no longer a plain jar; ISO-8859-1
        // maps each byte to one char, so the check sees raw bytes.
        assertFalse(FileUtils.readFileToString(patchFile(), StandardCharsets.ISO_8859_1).startsWith("PK"));
        File back = new File(tmp.getRoot(), "back");
        run("-c", "decrypt", "-patch", patchFile().getPath(), "-y", "KEY", "-w", back.getPath(), "-newAes", "true");
        // Decrypting gives back a jar with the expected manifest, proving the encrypted file is
        // the built patch.
        assertTrue(entry(new File(back, "sophix-patch.jar"), "META-INF/SOPHIX.MF").contains("Support-Hot: true"));
    }

    /**
     * Call to the manager's initialize(), whose place in attachBaseContext the application check
     * judges.
     */
    static final String INITIALIZE = "invoke-static {}, Lcom/taobao/sophix/SophixManager;->initialize()V";
    static final String USE_FOO = "invoke-static {}, Lcom/a/Foo;->value()I";
    /**
     * A stub manager in both APKs, so the invoke target exists.
     */
    static final String MANAGER = cls("Lcom/taobao/sophix/SophixManager;", OBJECT, method("initialize()V", "return-void"));

    /**
     * Builds App with attachBaseContext running the given lines and then return-void; superType
     * picks what App extends.
     */
    static String app(String superType, String... attachCode) {
        String[] code = new String[attachCode.length + 1];
        System.arraycopy(attachCode, 0, code, 0, attachCode.length);
        code[attachCode.length] = "return-void";
        return cls("Lcom/a/App;", superType, method("attachBaseContext(Landroid/content/Context;)V", code));
    }

    String checkApp(String baseApp, String fixApp, String... options) throws Exception {
        // A stub base application class, for the case where App extends it instead of
        // android.app.Application.
        String steady = cls("Lcom/taobao/sophix/SophixApplication;", "Landroid/app/Application;", "");
        File base = apk(new String[]{baseApp, foo("0x1", "0x1"), MANAGER, steady});
        File fix = apk(new String[]{fixApp, foo("0x1", "0x2"), MANAGER, steady});
        String[] args = new String[options.length + 2];
        // Names the application class to check in dotted form.
        args[0] = "-application";
        args[1] = "com.a.App";
        System.arraycopy(options, 0, args, 2, options.length);
        return patch(base, fix, args);
    }

    @Test
    public void applicationMustInitializeBeforeUsingAppClasses() throws Exception {
        String good = app("Landroid/app/Application;", INITIALIZE, USE_FOO);
        String output = checkApp(good, good, "-checkAppRef", "true");
        assertTrue(output, output.contains("found sophix initialize") && output.contains("BUILD SUCCESS"));
        // "error 60" matches any 60x error, so a clean App must raise none of them.
        assertFalse(output.contains("error 60"));

        // Using Foo before initialize is error 602, which fails the build only with -checkAppRef
        // true and is otherwise only printed.
        String late = app("Landroid/app/Application;", USE_FOO, INITIALIZE);
        output = checkApp(late, late, "-checkAppRef", "true");
        assertTrue(output.contains("<init error 602>)") && output.contains("Lcom/a/Foo;") && output.contains("BUILD FAILED"));
        output = checkApp(late, late);
        assertTrue(output.contains("<init error 602>)") && output.contains("BUILD SUCCESS"));

        String helper = "invoke-static {}, Lcom/a/App;->helper()V";
        // helper() calls itself, so the check must stop on this recursion, and since initialize
        // still follows it must pass.
        String recursive = app("Landroid/app/Application;", helper, INITIALIZE) + method("helper()V", helper, "return-void");
        assertTrue(checkApp(recursive, recursive, "-checkAppRef", "true").contains("BUILD SUCCESS"));

        String never = app("Landroid/app/Application;");
        // No initialize at all gives error 601.
        assertTrue(checkApp(never, never, "-checkAppRef", "true").contains("<init error 601>)"));
        String steady = app("Lcom/taobao/sophix/SophixApplication;", USE_FOO);
        // Extending the stub base application gives error 501.
        assertTrue(checkApp(steady, steady, "-checkAppRef", "true").contains("<init error 501>)"));
    }

    @Test
    public void changedApplicationClassIsRefused() throws Exception {
        String base = app("Landroid/app/Application;", INITIALIZE);
        // The fix adds a Foo call to App itself; a changed application class is error 401, fatal
        // only with -checkAppRef.
        String fix = app("Landroid/app/Application;", INITIALIZE, USE_FOO);
        String output = checkApp(base, fix, "-checkAppRef", "true");
        assertTrue(output, output.contains("<diff error 401>)") && output.contains("BUILD FAILED"));
        output = checkApp(base, fix);
        assertTrue(output.contains("<diff error 401>)") && output.contains("BUILD SUCCESS"));
    }

    /**
     * Foo with a static id field and two methods that load id. value() loads id, then overwrites
     * v0 with value, so once ids are mapped only value() differs in substance.
     */
    static String resClass(String id, String value, String keep) {
        return cls("Lcom/a/Foo;", OBJECT, ".field public static id:I = " + id + "\n" + keep
                + method("id()I", "const v0, " + id, "return v0")
                + method("value()I", "const v0, " + id, "const/4 v0, " + value, "return v0"));
    }

    @Test
    public void renumberedResourceIdsAreNotChanges() throws Exception {
        File map = tmp.newFile("resid.json");
        // Maps origin 0x7f010002, the id the fix uses, to overlay 0x7f010001, the id the base
        // uses.
        FileUtils.writeStringToFile(map, "{\"map\":[{\"origin\":\"0x7f010002\",\"overlay\":\"0x7f010001\"}]}",
                StandardCharsets.UTF_8);
        // a field that keeps a value which is also a mapped id counts as unchanged too (not in steady mode,
        // which rewrites every occurrence in the fix dex)
        String keep = ".field public static keep:I = 0x7f010002\n";
        File base = apk(new String[]{resClass("0x7f010001", "0x1", keep)});
        File fix = apk(new String[]{resClass("0x7f010002", "0x2", keep)});
        // The steady-mode APKs drop the keep field, as the note above explains.
        File steadyBase = apk(new String[]{resClass("0x7f010001", "0x1", "")});
        File steadyFix = apk(new String[]{resClass("0x7f010002", "0x2", "")});
        for (String steady : new String[]{"false", "true"}) {
            boolean isSteady = steady.equals("true");
            String output = patch(isSteady ? steadyBase : base, isSteady ? steadyFix : fix,
                    "-resid", map.getPath(), "-steadyRes", steady, "-r", "true");
            // Only value() is reported: the id field and id() differ just by a mapped id, so they
            // count as unchanged.
            assertTrue(output, output.contains("Fields:[] Methods:[(MET_MOD_IMPL) Lcom/a/Foo;->value()I]"));
            assertTrue(entry(patchFile(), "META-INF/SOPHIX.MF").contains("Support-Hot: true"));
            String smali = FileUtils.readFileToString(new File(out(), "working/smali/com/a/Foo.smali"), StandardCharsets.UTF_8);
            // In both modes the kept Foo.smali uses the base id, and no const loads the fix id,
            // though the keep field may still hold that value.
            assertTrue(smali.contains("0x7f010001") && !smali.contains("const v0, 0x7f010002"));
        }
    }
}
