/*
 * Stream cipher in the RC4 style. setKey fills a 256-entry permutation from the key, and process
 * XORs input bytes with a keystream drawn from that permutation. The permutation and both indexes
 * carry over between process calls, so consecutive calls continue one stream. Running process
 * again after the same setKey undoes it. setKey must come first, since it creates state.
 */
package unnamed;

public final class Rc4Cipher {
    private int[] state;
    private int streamIndex;
    private int keyIndex;

    public Rc4Cipher() {
        this.streamIndex = 0;
        this.keyIndex = 0;
    }

    public final void setKey(byte[] key, int start, int len) {
        int[] tempKey = new int[256];
        if (this.state == null)
            this.state = new int[256];
        int keyLen = len;
        if (keyLen > 256) {
            keyLen = 256;
        }
        for (int i = 0; i < keyLen; i++) {
            // Each key byte has its 0xAA bits set before scheduling.
            tempKey[i] = key[i + start] & 0xFF;
            tempKey[i] = tempKey[i] | 0xAA;
        }
        for (int i = 0; i < 256; i++) {
            this.state[i] = i;
        }
        int index = 0;
        for (int j = 0, k = 0; j < 256; j++) {
            k = (tempKey[index] + this.state[j] + k) % 256;
            int tmpData = this.state[j];
            this.state[j] = this.state[k];
            this.state[k] = tmpData;
            index = (index + 1) % len;
        }
        this.keyIndex = 0;
        this.streamIndex = 0;
    }

    public final void setKey(byte[] key) {
        setKey(key, 0, key.length);
    }

    public final int process(byte[] input, int start, byte[] output, int position, int len) {
        int i = this.streamIndex;
        int j = this.keyIndex;
        int cnt;
        for (cnt = 0; cnt < len; cnt++) {
            int k;
            i = (i + 1) % 256;
            j = (this.state[i] + j) % 256;
            int tmpData = this.state[i];
            this.state[i] = this.state[j];
            this.state[j] = tmpData;
            k = (this.state[i] + this.state[j]) % 256;
            // input and output may be the same array at the same position, since each byte is read
            // before it is written.
            output[position++] = (byte) (input[start++] ^ this.state[k]);
        }
        this.streamIndex = i;
        this.keyIndex = j;
        return cnt;
    }
}
