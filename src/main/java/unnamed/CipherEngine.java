package unnamed;

public final class CipherEngine {
	
	private CfbBlockCipher engine;

	public CipherEngine() {
		BlockCipher blockCipher = new BlockCipher();
		engine = new CfbBlockCipher(blockCipher,8);
	}
	
	public final void init(boolean direction,byte[] key,byte[] iv) {
		ByteSource source = new ByteSource(new ByteCopy(key),iv);
		engine.init(direction,source);
	}
	
	/**
	 * Feeds the engine one byte per call, and always returns length as the count.
	 */
	public final int process(byte[] bytes,int base,byte[] target,int tbase,int length) {
		for (int i = 0;i < length;i++) {
			engine.process(bytes,base + i,target,tbase + i);
		}
		return length;
	}
}
