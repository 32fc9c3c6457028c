/*
 * Sets up six particles once, at construction. Each starts at a random x below the bottom edge of
 * the screen and gets a random horizontal drift and an upward vertical speed.
 */
package unnamed;

import java.util.Random;

public final class ParticleSet
{
    public byte kind;
    public Random rng;
    public int[][] positions = new int[6][2];
    public int[][] velocities = new int[6][2];

    public ParticleSet(GameScreen screen)
    {
        this.randomize();
    }

    private void randomize()
    {
        this.rng = new Random();

        int count = this.positions.length;
        for (int i = 0; i < count; i++)
        {
            this.positions[i][0] = Math.abs(this.rng.nextInt()) % GameScreen.screenWidth;
            this.positions[i][1] = GameScreen.screenHeight + 50;
            // 6 >> 1 is 3, so only particles 4 and 5 start a further 50 px lower.
            if (i > this.positions.length >> 1)
            {
                this.positions[i][1] += 50;
            }

            // nextInt() % 3 keeps the sign, so the horizontal drift is -2 to 2.
            this.velocities[i][0] = this.rng.nextInt() % 3;
            this.velocities[i][1] = Math.abs(this.rng.nextInt()) % 2;
            // Math.abs(...) % 2 gives 0 or 1. A 0 becomes -1 and a 1 becomes -2, so every particle
            // moves up.
            if (this.velocities[i][1] == 0)
            {
                this.velocities[i][1] = -1;
            }
            else if (this.velocities[i][1] > 0)
            {
                this.velocities[i][1] -= 3;
            }
        }

    }
}
