/*
 * Rewrites the bytecode of the classes named in PATCHED so that chosen methods call static hooks
 * in this package, and returns every other class unchanged. transform parses the class into an ASM
 * tree, hands each method to patch, and writes the tree back. patch picks the edit from the
 * method's owner, name and descriptor, and applies it through guard, beforeReturns, body or
 * redirect, or as a plain insert at the method's start. Hook calls are built by hook and copied in
 * through list, so one set of nodes can be inserted at many points. The writer recomputes only
 * stack and locals sizes, not frames, so inserted code has to keep frames valid on its own.
 */
package com.github.norlarel.classtransformer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Вшивает хуки пакета в классы игры, FML и GeckoLib. Остальные классы отдаются нетронутыми.
 */
public class ClassTransformer implements IClassTransformer, Opcodes {

    /**
     * Internal-name prefix of the hook classes; hook appends the simple class name, for example
     * "AsyncAtlas", to it.
     */
    private static final String HOOKS = "com/github/norlarel/classtransformer/";
    /**
     * Descriptor fragments that are joined into switch keys and hook descriptors; most hooks take
     * game objects as Object.
     */
    private static final String OBJ = "Ljava/lang/Object;";
    private static final String RM = "Lnet/minecraft/client/resources/ResourceManager;";
    private static final String LOC = "Lnet/minecraft/util/ResourceLocation;";

    /** Классы, которые патчим. */
    private static final Set<String> PATCHED = new HashSet<String>(Arrays.asList(
            "net.minecraft.client.resources.SimpleReloadableResourceManager",
            "net.minecraft.client.Minecraft",
            "net.minecraft.client.renderer.texture.TextureMap",
            "net.minecraft.client.renderer.texture.TextureManager",
            "net.minecraft.client.renderer.texture.TextureAtlasSprite",
            "net.minecraft.client.renderer.texture.SimpleTexture",
            "net.minecraft.client.gui.GuiMainMenu",
            "net.minecraft.client.gui.GuiMultiplayer",
            "net.minecraft.util.ScreenShotHelper",
            "cpw.mods.fml.common.discovery.ModCandidate",
            "cpw.mods.fml.common.LoadController",
            "software.bernie.geckolib3.resource.GeckoLibCache",
            "net.minecraft.client.resources.FolderResourcePack"));

    public ClassTransformer() {
        // Timing starts once per transformer instance, before this instance transforms any class.
        TransformerTiming.init();
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // Runs for every class that passes through, including unpatched classes and null bytes,
        // because it comes before the filter below.
        TransformerTiming.wrapNew();
        // Matching uses the dotted transformedName, not name. Null bytes and classes outside the
        // set are returned as the same array, untouched.
        if (basicClass == null || !PATCHED.contains(transformedName)) {
            return basicClass;
        }
        ClassNode node = new ClassNode();
        // Flags 0 keep the class's existing frames in the tree, so they are written back as they
        // were.
        new ClassReader(basicClass).accept(node, 0);
        // patch gets the slash-form internal class name, which is the form the switch keys are
        // written in.
        for (Object method : node.methods) {
            patch(node.name, (MethodNode) method);
        }
        // COMPUTE_MAXS sizes the stack and locals again after the inserts, but it leaves frames
        // alone; guard adds its own frame for that reason.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Таблица патчей: класс.метод+дескриптор → что вставить. */
    private static void patch(String owner, MethodNode m) {
        // A key looks like "net/minecraft/client/Minecraft.func_71407_l()V". A method that is not
        // listed falls through to default, and only the image-read redirect after the switch can
        // still change it.
        switch (owner + "." + m.name + m.desc) {
            case "net/minecraft/client/resources/SimpleReloadableResourceManager.func_110541_a(Ljava/util/List;)V":
                // The hook gets this and the List argument; when it returns true, this void method
                // returns before its own code runs.
                guard(m, hook("AsyncResourceReload", "beforeReload", "(" + OBJ + "Ljava/util/List;)Z"));
                break;
            case "net/minecraft/client/resources/SimpleReloadableResourceManager.func_110544_b()V":
                // The whole body becomes: push this, push this.field_110546_b, call
                // notifyListeners(this, list), return.
                body(m, new VarInsnNode(ALOAD, 0), new VarInsnNode(ALOAD, 0),
                        new FieldInsnNode(GETFIELD, owner, "field_110546_b", "Ljava/util/List;"),
                        hook("AsyncResourceReload", "notifyListeners", "(" + OBJ + "Ljava/util/List;)V"));
                break;
            case "net/minecraft/client/Minecraft.func_71407_l()V":
                // Inserted as the first instruction, with no arguments, so the hook runs before
                // the method's own code on every call.
                m.instructions.insert(hook("AsyncResourceReload", "tick", "()V"));
                break;
            case "net/minecraft/client/Minecraft.func_71384_a()V":
                // Before each return: FontReloadFix.apply, then TransformerTiming.print with false
                // (ICONST_0).
                beforeReturns(m, hook("FontReloadFix", "apply", "()V"), new InsnNode(ICONST_0),
                        hook("TransformerTiming", "print", "(Z)V"));
                break;
            case "net/minecraft/client/renderer/texture/TextureMap.func_110571_b(" + RM + ")V":
                // The hook gets this and the ResourceManager argument; when it returns true, the
                // void method's body is skipped.
                guard(m, hook("AsyncAtlas", "tryStart", "(" + OBJ + OBJ + ")Z"));
                break;
            case "net/minecraft/client/renderer/texture/TextureManager.func_110579_a(" + LOC
                    + "Lnet/minecraft/client/renderer/texture/TextureObject;)Z":
                guard(m, hook("AsyncTextures", "tryDefer", "(" + OBJ + OBJ + OBJ + ")Z"));
                break;
            case "net/minecraft/client/gui/GuiMainMenu.func_73866_w_()V":
                // ALOAD 0 goes in before each return, so the hook receives the screen after the
                // rest of the method has run.
                beforeReturns(m, new VarInsnNode(ALOAD, 0), hook("ButtonFilter", "filterMainMenuButtons", "(" + OBJ + ")V"));
                break;
            case "net/minecraft/client/gui/GuiMultiplayer.func_73866_w_()V":
                beforeReturns(m, new VarInsnNode(ALOAD, 0), hook("ButtonFilter", "filterMultiplayerButtons", "(" + OBJ + ")V"));
                break;
            case "net/minecraft/util/ScreenShotHelper.func_74292_a(Ljava/io/File;Ljava/lang/String;II)Ljava/lang/String;":
                // The hook receives exactly the four declared arguments, so the method has to be
                // static for the stack to match; the hook's String result becomes the method's
                // result.
                body(m, args(m), hook("ScreenshotAsyncSave", "save", "(Ljava/io/File;Ljava/lang/String;II)Ljava/lang/String;"));
                break;
            case "cpw/mods/fml/common/discovery/ModCandidate.explore(Lcpw/mods/fml/common/discovery/ASMDataTable;)Ljava/util/List;":
                // Runs first in explore with this; the rest of the method then runs unchanged.
                m.instructions.insert(list(new VarInsnNode(ALOAD, 0), hook("BootSplash", "discover", "(" + OBJ + ")V")));
                break;
            case "cpw/mods/fml/common/LoadController.sendEventToModContainer(Lcpw/mods/fml/common/event/FMLEvent;"
                    + "Lcpw/mods/fml/common/ModContainer;)V":
                m.instructions.insert(list(new InsnNode(ICONST_1), hook("TransformerTiming", "print", "(Z)V"),
                        new VarInsnNode(ALOAD, 1), new VarInsnNode(ALOAD, 2),
                        hook("BootTiming", "beginMod", "(" + OBJ + OBJ + ")V")));
                beforeReturns(m, hook("BootTiming", "endMod", "()V"));
                break;
            case "software/bernie/geckolib3/resource/GeckoLibCache.func_110549_a(" + RM + ")V":
                // Every call to GeoModelLoader.loadModel, with any descriptor, is replaced. The
                // call's receiver and arguments stay on the stack, "loadModel" is pushed after
                // them, and the hook's Object result is cast back to the original return type.
                redirect(m, "software/bernie/geckolib3/file/GeoModelLoader", "loadModel", null, new LdcInsnNode("loadModel"),
                        hook("GeckoLibParseCache", "model", "(" + OBJ + RM + LOC + "Ljava/lang/String;)" + OBJ));
                // The parameter order of this hook has to match the stack order of the original
                // loadAllAnimations call, followed by the pushed name.
                redirect(m, "software/bernie/geckolib3/file/AnimationFileLoader", "loadAllAnimations", null, new LdcInsnNode("loadAllAnimations"),
                        hook("GeckoLibParseCache", "animation", "(" + OBJ + OBJ + LOC + RM + "Ljava/lang/String;)" + OBJ));
                break;
            case "software/bernie/geckolib3/resource/GeckoLibCache.enumerateZipFile(Lnet/minecraft/client/resources/FileResourcePack;"
                    + "Ljava/lang/String;Ljava/util/zip/ZipFile;Ljava/util/function/Predicate;Ljava/util/List;)V":
                body(m, args(m), hook("GeckoLibScanCache", "scanZip", "(Lnet/minecraft/client/resources/FileResourcePack;"
                        + "Ljava/lang/String;Ljava/util/zip/ZipFile;Ljava/util/function/Predicate;Ljava/util/List;)V"));
                break;
            case "net/minecraft/client/resources/FolderResourcePack.func_110593_b(Ljava/lang/String;)Z":
                // Pushes the pack's File, read through the field as declared on
                // AbstractResourcePack, and the name argument. The method returns
                // ResourceIndex.hasFile, which checks a per-root set of paths collected once
                // instead of checking the disk.
                body(m, new VarInsnNode(ALOAD, 0),
                        new FieldInsnNode(GETFIELD, "net/minecraft/client/resources/AbstractResourcePack", "field_110597_b", "Ljava/io/File;"),
                        new VarInsnNode(ALOAD, 1), hook("ResourceIndex", "hasFile", "(Ljava/io/File;Ljava/lang/String;)Z"));
                break;
            default:
        }
        // Applies to every method of these two classes, whether or not the switch matched.
        if (owner.equals("net/minecraft/client/renderer/texture/TextureAtlasSprite")
                || owner.equals("net/minecraft/client/renderer/texture/SimpleTexture")) {
            String read = "(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;";
            // Only the InputStream overload of ImageIO.read is replaced, because desc is given.
            // Since BufferedImage is an object type, redirect also casts the hook's result to it.
            redirect(m, "javax/imageio/ImageIO", "read", read, hook("FastImageRead", "read", read));
        }
    }

    private static MethodInsnNode hook(String owner, String name, String desc) {
        // Every hook is a static call on a class, not an interface, under HOOKS.
        return new MethodInsnNode(INVOKESTATIC, HOOKS + owner, name, desc, false);
    }

    private static InsnList list(AbstractInsnNode... insns) {
        InsnList list = new InsnList();
        for (AbstractInsnNode insn : insns) {
            // Each node is cloned, because an instruction node can belong to only one InsnList;
            // this lets beforeReturns insert the same calls once per return. The label map is
            // null, so callers pass only nodes without labels.
            list.add(insn.clone(null));
        }
        return list;
    }

    /** Все аргументы метода (this первым) на стек. */
    private static InsnList args(MethodNode m) {
        InsnList list = new InsnList();
        int slot = 0;
        // Instance methods have this in slot 0, so their arguments start at slot 1.
        if ((m.access & ACC_STATIC) == 0) {
            list.add(new VarInsnNode(ALOAD, slot++));
        }
        for (Type t : Type.getArgumentTypes(m.desc)) {
            // getOpcode(ILOAD) picks the typed load and getSize moves past two-slot values. For
            // example, instance (Ljava/io/File;JI)V gives ALOAD 0, ALOAD 1, LLOAD 2, ILOAD 4.
            list.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
            slot += t.getSize();
        }
        return list;
    }

    /** В начало: {@code if (hook(this, args...)) return [true];} */
    private static void guard(MethodNode m, MethodInsnNode hook) {
        InsnList code = args(m);
        code.add(hook);
        LabelNode go = new LabelNode();
        // The hook returns 0 for false, and IFEQ then jumps past the early return into the
        // original code.
        code.add(new JumpInsnNode(IFEQ, go));
        Type ret = Type.getReturnType(m.desc);
        // guard is used here only on void and boolean methods; for a boolean method the early
        // return answers true. For any other type, no value would be pushed before the return.
        if (ret == Type.BOOLEAN_TYPE) {
            code.add(new InsnNode(ICONST_1));
        }
        code.add(new InsnNode(ret.getOpcode(IRETURN)));
        code.add(go);
        // The label is now a branch target and frames are not recomputed, so it needs a frame. At
        // the method's start, locals are just the arguments and the stack is empty, which is
        // exactly F_SAME.
        code.add(new FrameNode(F_SAME, 0, null, 0, null));
        // insert places the whole block before the method's first existing instruction.
        m.instructions.insert(code);
    }

    /** Перед каждым return. */
    private static void beforeReturns(MethodNode m, AbstractInsnNode... calls) {
        // toArray takes a snapshot, so the calls inserted during the loop are not scanned again.
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            // The range IRETURN..RETURN covers all six return opcodes. A returned value is still
            // on the stack beneath the inserted calls, so each set of calls has to leave the stack
            // depth as it found it, for example ALOAD 0 followed by a hook that consumes it.
            if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                m.instructions.insertBefore(insn, list(calls));
            }
        }
    }

    /** Тело целиком: код, затем return его значения. */
    private static void body(MethodNode m, Object... code) {
        // The try-catch and local-variable tables are cleared along with the instructions, so no
        // entry points at a removed label.
        m.instructions.clear();
        m.tryCatchBlocks.clear();
        if (m.localVariables != null) {
            m.localVariables.clear();
        }
        for (Object c : code) {
            if (c instanceof InsnList) {
                m.instructions.add((InsnList) c);
            } else {
                m.instructions.add((AbstractInsnNode) c);
            }
        }
        // The return opcode comes from the method's return type, for example IRETURN for boolean
        // or RETURN for void. The code given has to leave exactly that value, or nothing for void.
        m.instructions.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(IRETURN)));
    }

    /** Вызов owner.name[desc] заменяется кодом (те же аргументы на стеке) и приведением к его типу. */
    private static void redirect(MethodNode m, String owner, String name, String desc, AbstractInsnNode... replacement) {
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode)) {
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) insn;
            // A null desc matches every overload with this owner and name.
            if (!call.owner.equals(owner) || !call.name.equals(name) || desc != null && !call.desc.equals(desc)) {
                continue;
            }
            // The replacement goes where the call was, so it consumes the arguments the original
            // call had already pushed.
            m.instructions.insertBefore(call, list(replacement));
            Type ret = Type.getReturnType(call.desc);
            // Hooks return Object, so a CHECKCAST to the call's class restores the type the
            // following code expects. Primitive and array return types get no cast.
            if (ret.getSort() == Type.OBJECT) {
                m.instructions.insertBefore(call, new TypeInsnNode(CHECKCAST, ret.getInternalName()));
            }
            m.instructions.remove(call);
        }
    }
}
