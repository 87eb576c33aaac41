import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;

/**
 * The public Android SDK leaves out hidden framework members; android-all, the jar the app
 * compiles against, keeps them. Context.getUser() is one, and it clashes with
 * EssenzaApplication.getUser(). This copies the classes that declare it, without that member,
 * into a folder that javac reads before android-all. Usage: HiddenApi ANDROID_ALL_JAR OUT_DIR
 */
public class HiddenApi {
    public static void main(String[] args) throws IOException {
        try (ZipFile jar = new ZipFile(args[0])) {
            for (String name : new String[] {"android/content/Context", "android/content/ContextWrapper"}) {
                ClassReader reader = new ClassReader(jar.getInputStream(jar.getEntry(name + ".class")));
                // Flags 0 recomputes neither frames nor max stack sizes. Dropping a whole method
                // leaves the other methods' bytecode as it was, so their stored values stay valid.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exc) {
                        // Only this exact name and descriptor is dropped. Returning null makes ASM
                        // leave the method out of the written class; other getUser overloads stay.
                        return method.equals("getUser") && desc.equals("()Landroid/os/UserHandle;")
                                ? null : super.visitMethod(access, method, desc, sig, exc);
                    }
                }, 0);
                File out = new File(args[1], name + ".class");
                // Creates the package folders, such as android/content, under OUT_DIR.
                out.getParentFile().mkdirs();
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    stream.write(writer.toByteArray());
                }
            }
        }
    }
}
