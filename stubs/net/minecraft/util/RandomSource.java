// Stand-in for Minecraft 1.21.1's RandomSource over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }

    /**
     * Seeds from nanoTime alone, unlike the game, which also mixes in a changing counter.
     */
    static RandomSource create() {
        return create(System.nanoTime());
    }

    double nextDouble();

    boolean nextBoolean();

    int nextInt(int bound);

    float nextFloat();
}
