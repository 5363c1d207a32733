/*
 * Checks the scene-graph classes: ModelLoader reading an M3G-layout section and a figure file,
 * keyframe evaluation through a scaler and in a loop, duplicates of meshes and sequences, a
 * sequence player's wrap, the renderer's model matrix and a parallel projection. Model files are
 * built in memory with ByteBuffer and written under the test class path, so ModelLoader can open
 * them as resources.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class SceneGraphTest {
    private static final int ONE = 0x10000;

    /** ModelLoader opens a resource path, so the file is written to the test class path's root. */
    private static Object3D[] load(ByteBuffer data) throws Exception {
        // The code source location is the test classes folder, the root that a leading slash
        // resolves against.
        File root = new File(SceneGraphTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, "SceneGraphTest.model");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array(), 0, data.position());
        }
        try {
            return ModelLoader.loadSections("/" + file.getName());
        } finally {
            // The file is removed even when loading throws, so later runs start without it.
            file.delete();
        }
    }

    private static ByteBuffer buffer(ByteOrder order) {
        // 512 bytes is room enough for each test model; position marks how much has been written.
        return ByteBuffer.allocate(512).order(order);
    }

    /** Object base of the M3G layout: tag, track references, no user parameters. */
    private static ByteBuffer node(int tag, int... tracks) {
        // Bodies are little endian; the last int is the count of user parameters, here 0.
        ByteBuffer body = buffer(ByteOrder.LITTLE_ENDIAN).putInt(tag).putInt(tracks.length);
        for (int track : tracks) {
            body.putInt(track);
        }
        return body.putInt(0);
    }

    private static void object(ByteBuffer section, int type, ByteBuffer body) {
        // Each object is its type byte, its body length as an int, then the body.
        section.put((byte) type).putInt(body.position()).put(body.array(), 0, body.position());
    }

    /**
     * A node's translation, read as where its matrix sends the origin with w = ONE.
     */
    private static int[] translation(Transform node) {
        int[] origin = {0, 0, 0, ONE};
        node.updateMatrix();
        node.cachedMatrix.transformFixed(origin);
        return Arrays.copyOf(origin, 3);
    }

    @Test
    public void keyframeAnimationMovesANodeThroughItsScaler() throws Exception {
        ByteBuffer objects = buffer(ByteOrder.LITTLE_ENDIAN);
        // 1: linear sequence, (0,0,0) at 0 ms to (10,20,30) at 1000 ms
        object(objects, 0x13, node(0).put((byte) 176).put((byte) 192).put((byte) 0).putInt(1000)
                .putInt(0).putInt(1).putInt(3).putInt(2)
                .putInt(0).putFloat(0).putFloat(0).putFloat(0).putInt(1000).putFloat(10).putFloat(20).putFloat(30));
        // 2: scaler: speed 2, weight 0.5, sequence time 100 at world time 50
        object(objects, 0x01, node(0).putFloat(2).putFloat(0.5f).putInt(0).putInt(0).putFloat(100).putInt(50));
        // 3: track of sequence 1 and scaler 2 on translation
        object(objects, 0x02, node(0).putInt(1).putInt(2).putInt(275));
        // 4: visible group animated by track 3, no children
        object(objects, 0x09, node(7, 3).put(new byte[] {0, 0, 1, 0, (byte) 255}).putInt(0).put((byte) 0).putInt(0));

        ByteBuffer file = buffer(ByteOrder.LITTLE_ENDIAN).put(new byte[] {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38,
                0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A});
        // Section: compression byte 0, total length 13 plus the objects (the two ints and byte
        // before them and the int after), an int 0, the objects, and a trailing int 0.
        file.put((byte) 0).putInt(13 + objects.position()).putInt(0).put(objects.array(), 0, objects.position()).putInt(0);

        Object3D[] roots = load(file);
        // The group is the only root; the sequence, scaler and track are reached through it.
        assertEquals(1, roots.length);
        GroupNode group = (GroupNode) roots[0];
        assertSame(group, group.findById(7));

        // Sequence time 100 + 2 * (250 - 50) = 500, half way; weight 0.5.
        group.animate(250);
        // Half way gives (5, 10, 15), and the weight 0.5 halves it to (2.5, 5, 7.5) in 16.16
        // units.
        assertArrayEquals(new int[] {5 * ONE / 2, 5 * ONE, 15 * ONE / 2}, translation(group));
        // Sequence time 100: a tenth of the way.
        group.animate(50);
        // A tenth of the way gives (1, 2, 3), halved by the weight to (0.5, 1, 1.5).
        assertArrayEquals(new int[] {ONE / 2, ONE, 3 * ONE / 2}, translation(group));
    }

    @Test
    public void duplicateOfALoadedFigureKeepsItsAppearance() throws Exception {
        ByteBuffer file = buffer(ByteOrder.BIG_ENDIAN).put(new byte[] {'F', 'I', 'G'});
        file.putShort((short) 1).putInt(4).putInt(0);   // one texture
        file.putShort((short) 0);                       // no action tables
        file.putShort((short) 1).putInt(2).putShort((short) 0); // one figure
        file.putShort((short) 1).putShort((short) 1).putShort((short) 0); // figure 1 with texture 1

        // The figure file's one figure becomes the only root, with texture 1 as its appearance.
        MascotMesh mesh = (MascotMesh) load(file)[0];
        TargetHolder appearance = mesh.getAppearance(0);
        assertNotNull(appearance);
        assertTrue(appearance.target.image instanceof TextureSprite);

        MascotMesh copy = (MascotMesh) mesh.duplicate();
        // The copy shares the same appearance object instead of a new one.
        assertSame(appearance, copy.getAppearance(0));
        assertEquals(1, copy.getSubmeshCount());
    }

    @Test
    public void loopingSequenceWrapsBeforeItsFirstKeyframeAndItsDuplicateKeepsTheKeyframes() {
        // Set up as ModelLoader does: 0 at 100 ms and 8 at 900 ms, looping every 1000 ms.
        KeyframeSequence sequence = new KeyframeSequence();
        sequence.setInterpolationType(KeyframeSequence.LINEAR);
        sequence.repeatMode = KeyframeSequence.LOOP;
        sequence.setDuration(1000);
        sequence.allocate(2, 1);
        sequence.setValidRange(0, 1);
        // In a 1000 ms loop, times before the first key at 100 interpolate from the last key taken
        // 1000 ms earlier, at -100.
        sequence.setKeyframe(0, 100, new float[] {0});
        sequence.setKeyframe(1, 900, new float[] {8});
        float[] value = new float[1];
        // 50 ms lies three quarters of the way from 8 at -100 ms to 0 at 100 ms.
        sequence.evaluate(50, value);
        // 8 plus three quarters of the step down to 0 is 2.
        assertEquals(2, value[0], 1e-4f);
        ((KeyframeSequence) sequence.duplicate()).evaluate(50, value);
        assertEquals(2, value[0], 1e-4f);
    }

    @Test
    public void duplicateKeepsMeshSlotsAndHiddenNodes() {
        // Slot 1 is left empty and the mesh is hidden, to check that both carry over to the copy.
        Mesh mesh = new Mesh();
        mesh.setSubmeshCount(2);
        TargetHolder first = new TargetHolder();
        TargetHolder second = new TargetHolder();
        Submesh indices = new Submesh();
        mesh.setAppearance(0, first);
        mesh.setIndexBuffer(0, indices);
        mesh.setVisible(false);

        Mesh copy = (Mesh) mesh.duplicate();
        assertEquals(2, copy.getSubmeshCount());
        assertSame(first, copy.getAppearance(0));
        assertSame(indices, copy.getIndexBuffer(0));
        assertFalse(copy.isVisible());
        copy.setAppearance(0, second);
        assertSame(second, copy.getAppearance(0));
        assertNull(copy.getAppearance(1));
    }

    @Test
    public void repeatingPlayerWrapsToTheLoopStartAfterAStepLongerThanTheLoop() {
        // One entry, id 2 with value 5, which the comment below reads as frames 2 to 5.
        EntityTable table = new EntityTable();
        table.ids = new short[] {2};
        table.values = new short[] {5};
        SequencePlayer player = table.newCursor();
        player.setSequence(0, false, true);
        // Frames 2 to 5 span positions 80 to 200.
        player.move(130);
        // A step of 130 is longer than the 120-position loop, so the player lands on the loop
        // start 80, not on 80 + 130 - 120 = 90.
        assertEquals(80, player.getPosition());
    }

    @Test
    public void rendererPlacesANodeByItsModelMatrix() {
        final FixedMatrix[] drawn = new FixedMatrix[1];
        // The node records the matrix the renderer hands to render instead of drawing.
        SceneNode node = new SceneNode() {
            protected void render(Graphics3D g3d, int x, int y, FigureLayout layout, Effect3D effect, FixedMatrix transform) {
                drawn[0] = transform;
            }
        };
        Renderer renderer = Renderer.getInstance();
        // With a default camera and a fresh view matrix, the node must receive a matrix that moves
        // the origin one unit along x, as the model does.
        renderer.applyCamera(new Camera(), new FixedMatrix());
        FixedMatrix model = new FixedMatrix();
        model.translate(ONE, 0, 0);
        renderer.render(node, model);
        int[] origin = {0, 0, 0, ONE};
        drawn[0].transformFixed(origin);
        assertArrayEquals(new int[] {ONE, 0, 0, ONE}, origin);
    }

    @Test
    public void parallelCameraProjectsItsBoxOntoTheUnitCube() {
        Camera camera = new Camera();
        // Projection 49 is the parallel kind, per the test's name; field of view 2 with aspect 1
        // gives the 2 x 2 box, from near 1 to far 3.
        camera.projection = 49;
        camera.fieldOfView = 2;
        camera.aspectRatio = 1;
        camera.minimum = 1;
        camera.maximum = 3;
        FixedMatrix projection = new FixedMatrix();
        GameScreen.applyProjection(camera, new FixedMatrix(), projection);
        int[] corner = {ONE, ONE, ONE, ONE};
        projection.transformFixed(corner);
        // The view turns y and z: the corner is (1, -1, -1) in the 2 x 2 box from near 1 to far 3.
        assertArrayEquals(new int[] {ONE, -ONE, -ONE, ONE}, corner);
    }
}
