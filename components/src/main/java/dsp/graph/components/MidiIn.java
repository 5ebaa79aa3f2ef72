package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.OutputPort;
import dsp.midi.MidiDataType;
import dsp.midi.MidiEventConsumer;
import dsp.midi.MidiInProxy;
import dsp.midi.MidiMessageHelper;
import dsp.midi.SimpleMidi;
import dsp.util.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;

 /**
  * Listens to one channel of a named input device and passes queued messages to the Midi port, one
  * per execute.
  */
 public class MidiIn extends Component implements MidiEventConsumer {
	OutputPort midiPort;
	/**
	 * Filled by send and drained by execute. It is a concurrent queue, so the two need no locking.
	 */
	ConcurrentLinkedQueue<MidiMessage> messageBuffer = new ConcurrentLinkedQueue<MidiMessage>();

	// current device we are set to
	String device;

	// current device we are registered to
	String prevDevice;

	// current channel we are set to
	int channel = -1;

	// current channel we are registered to
	int prevChannel = -1;

	/**
	 * True once this component is registered on the current device and channel. The setters clear
	 * it so that the next execute registers again.
	 */
	boolean midiup = false;

	public MidiIn(String assignedName) {
		super("MidiIn", assignedName);
		midiPort = defineOutputPort("Midi");
		midiPort.setDataType(new MidiDataType());
		setBenchComponent(true);
		setCanChangeBenchState(false);
	}

	@Override
	public void readAttributes() {
		super.readAttributes();
		
		// if we have saved device and channel, configure them
		String savedAttrs = getAttribute("midi-in-data");
		// Saved as "device,channel" by setDevice and setChannel; the device is "null" when only the
		// channel was set, and its name may hold commas, so the split is at the last one.
		if (savedAttrs != null) {
			String[] split = savedAttrs.split(",(?=[^,]*$)");
			if (split.length == 2 && !split[0].equals("null")) {
				device = split[0]; // channel will be set below in any case
			}
			channel = Integer.parseInt(split[1]);
		}
	}

	@Override
	public void init(DspContext ctx) {
		messageBuffer.clear();
		setupMidi();
	}

	@Override
	public void execute() {
		// Registration can also happen here when the device is set after init.
		if (!midiup)
			setupMidi(); // in case we get the device before the
							// init call

		// fire and forget approach
		MidiMessage msg = messageBuffer.poll();
		// Only one message leaves per call, and the rest wait for later calls. An empty queue
		// outputs 0.
		if (msg != null) {
			Logger.logDebug("MIDI in msg pumping " + MidiMessageHelper.toString(msg));
			MidiDataType convertor = (MidiDataType) midiPort.getDataType();
			midiPort.setValue(convertor.convert(msg));
		} else {
			midiPort.setValue(0);
		}
	}

	public void end() {
		// Without a device and a non-negative channel nothing was registered, so there is nothing
		// to remove.
		if (device != null && channel >= 0) {
			try {
				MidiInProxy proxy = SimpleMidi.getInstance().getInputProxy(device);
				proxy.removeChannelListener(channel, this);
				midiup = false;
			} catch (MidiUnavailableException e) {
				e.printStackTrace();
			}
		}
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		// end must run before the field changes, since it unregisters using the old device.
		end();
		this.device = device;
		setAttribute("midi-in-data", device + "," + channel);
		midiup = false;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		// As in setDevice, this unregisters from the old channel first.
		end();
		this.channel = channel;
		setAttribute("midi-in-data", device + "," + channel );
		midiup = false;
	}

	/**
	 * Drops the previous registration before adding the new one, so changing the device or channel
	 * moves the listener instead of adding a second one.
	 */
	private void setupMidi() {
		if (midiup)
			return;

		if (device != null && channel >= 0) {
			if (prevDevice != null && prevChannel >= 0) {
				try {
					MidiInProxy proxy = SimpleMidi.getInstance().getInputProxy(prevDevice);
					proxy.removeChannelListener(prevChannel, this);
				} catch (MidiUnavailableException e) {
					Logger.logSevere(e);
				}
			}

			try {
				MidiInProxy proxy = SimpleMidi.getInstance().getInputProxy(device);
				proxy.addChannelListener(channel, this);
				midiup = true;

				// Recorded only after a successful add, so a failed add leaves the old pair to be
				// removed next time.
				prevDevice = device;
				prevChannel = channel;
			} catch (MidiUnavailableException e) {
				Logger.logSevere(e);
			}
		}
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		// allow all note, control and transport messages
		if ((MidiMessageHelper.isNoteMessage(message) || MidiMessageHelper.isChangeMessage(message)
				|| MidiMessageHelper.isTransportMessage(message)) && device != null && channel > -1) {
			messageBuffer.add(message);
		}
	}

	@Override
	public void close() {
	}
}
