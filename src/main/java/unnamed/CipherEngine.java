/*
 * Drives a CFB wrapper around a block cipher. init supplies the direction, key and IV, and process
 * then runs the engine once per byte offset.
 */
package unnamed;

public final class CipherEngine {
	
	private CfbBlockCipher engine;

	public CipherEngine() {
		engine = new CfbBlockCipher(new BlockCipher(),8);
	}
	
	public final void init(boolean direction,byte[] key,byte[] iv) {
		engine.init(direction,new IvParameters(new CipherKey(key),iv));
	}
	
	public final int process(byte[] bytes,int base,byte[] target,int tbase,int length) {
		for (int i = 0;i < length;i++) {
			engine.process(bytes,base + i,target,tbase + i);
		}
		return length;
	}
}
