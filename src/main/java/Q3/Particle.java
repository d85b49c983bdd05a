package Q3;

/** One particle of FireworksView: position, velocity, size, opacity and colour. */
public final class Particle {
    public float x;
    public float y;
    public float vx;
    public float vy;
    public float radius;
    public int alpha;
    public int color;
}
