/*
 * Plays one MIDI resource at a time, looping, at a volume level of 40. loadMidi releases any
 * earlier player before building a new one, then realizes and prefetches it and sets the level;
 * startPlayback needs a prior successful loadMidi, since the player is null otherwise.
 * stopPlayback stops and releases the player, so loadMidi must run again before the next play.
 * Media and I/O errors are printed, not thrown.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	/**
	 * 媒体播放器
	 */
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * 音量
	 */
	private byte volume = 40;

	/**
	 * 读取mid音乐文件
	 * 
	 * @param midiFilePath
	 *            mid文件名称
	 */
	public final void loadMidi(String midiFilePath) {
		InputStream fileInput = null;

		try {
			fileInput = getClass().getResourceAsStream(midiFilePath);
			// The old player is closed before the new one is created, so only one exists at a
			// time.
			release();
			player = Manager.createPlayer(fileInput, "audio/midi");
			player.realize();
			// A loop count of -1 repeats the sound indefinitely.
			player.setLoopCount(-1);
			player.prefetch();
			if (player != null) {
				volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
		} catch (IOException oio) {
			oio.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();
		} finally {
			try {
				// Runs even when player creation fails, so the stream is closed on every path.
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * 设置为循环播放（count 参数未使用）
	 */
	public final void loopForever(int count) {
		if (player != null) {
			player.setLoopCount(-1);
		}
	}

	/**
	 * 开始播放MID音乐
	 */
	public final void startPlayback() {
		try {
			player.start();
		} catch (MediaException me) {
			me.printStackTrace();
		}
	}

	/**
	 * 停止播放MID音乐
	 */
	public final void stopPlayback() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException me) {
				me.printStackTrace();
			}
		}
		release();
	}

	/**
	 * 释放资源
	 */
	private void release() {
		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

		if (volumeControl != null) {
			volumeControl = null;
		}

	}
}
