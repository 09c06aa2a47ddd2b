package printerservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Parcel;

import printer2.PrinterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the printer service, another program on the device. It checks the interface token,
 * records each call (code, session, arguments in order) and answers a getter with the value it
 * holds for that code ({@link #answers}), else with 0, false, null or an empty list. A signature
 * letter a parameter: s session, i int, f float, z boolean, t String, T String[], I int[], B byte[],
 * b Bitmap, o binder; after the colon the result: t String, i int, z boolean, L list of String.
 * Codes it has no signature for (the ones PrinterHelper sends itself) carry the session alone.
 */
public final class PrinterServiceStandIn extends Binder {

    public static final class Call {
        public final int code;
        public final int session;
        public final List<Object> arguments;

        Call(int code, int session, List<Object> arguments) {
            this.code = code;
            this.session = session;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return "code " + code + ", session " + session + ", arguments " + arguments;
        }
    }

    private static final Map<Integer, String> SIGNATURES = Map.ofEntries(
            Map.entry(1, "s:t"),
            Map.entry(3, "sf:"),
            Map.entry(4, "s:t"),
            Map.entry(5, "sf:"),
            Map.entry(6, "t:i"),
            Map.entry(7, "si:"),
            Map.entry(8, "sz:"),
            Map.entry(9, "so:"),
            Map.entry(10, "si:"),
            Map.entry(11, "sto:"),
            Map.entry(12, "st:"),
            Map.entry(13, "sto:"),
            Map.entry(14, "sz:"),
            Map.entry(15, "sto:"),
            Map.entry(16, "so:"),
            Map.entry(17, "so:"),
            Map.entry(18, "so:"),
            Map.entry(19, "si:"),
            Map.entry(20, "tsi:"),
            Map.entry(22, "siit:"),
            Map.entry(23, "stiiiii:"),
            Map.entry(24, "bs:"),
            Map.entry(25, "bsi:"),
            Map.entry(26, "sTIII:"),
            Map.entry(27, "sTIII:"),
            Map.entry(28, "stt:"),
            Map.entry(29, "tsiii:"),
            Map.entry(30, "st:"),
            Map.entry(31, "tsi:"),
            Map.entry(32, "s:"),
            Map.entry(33, "st:"),
            Map.entry(34, "st:"),
            Map.entry(36, "sz:"),
            Map.entry(37, "tsi:"),
            Map.entry(40, "sz:"),
            Map.entry(41, "s:"),
            Map.entry(42, "sB:"),
            Map.entry(43, "s:t"),
            Map.entry(44, "si:"),
            Map.entry(45, "s:t"),
            Map.entry(46, "si:"),
            Map.entry(47, "s:z"),
            Map.entry(48, "si:"),
            Map.entry(49, "s:L"),
            Map.entry(50, "si:"),
            Map.entry(51, "s:L"),
            Map.entry(52, "si:"),
            Map.entry(53, "s:i"),
            Map.entry(54, "si:"),
            Map.entry(55, "so:"),
            Map.entry(56, "si:"),
            Map.entry(57, "s:i"),
            Map.entry(58, "si:"),
            Map.entry(59, "s:L"),
            Map.entry(60, "si:"),
            Map.entry(61, "so:"),
            Map.entry(62, "si:"),
            Map.entry(63, "so:"),
            Map.entry(64, "si:"),
            Map.entry(65, "so:"),
            Map.entry(66, "si:"),
            Map.entry(67, "so:"),
            Map.entry(68, "si:"),
            Map.entry(69, "s:i"),
            Map.entry(70, "si:"),
            Map.entry(71, "s:L"),
            Map.entry(72, "si:"),
            Map.entry(73, "so:"),
            Map.entry(74, "si:"),
            Map.entry(75, "s:i"),
            Map.entry(76, "si:"),
            Map.entry(77, "s:L"),
            Map.entry(78, "si:"),
            Map.entry(79, "s:i"),
            Map.entry(80, "si:"),
            Map.entry(81, "so:"),
            Map.entry(82, "si:"),
            Map.entry(83, "s:t"),
            Map.entry(84, "sz:"));

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final Map<Integer, Object> answers = new HashMap<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(PrinterService.DESCRIPTOR);
        // Any code without a signature is read as a session alone and answered with true, where an
        // AIDL-generated stub hands unknown codes to Binder.onTransact, which returns false for
        // them.
        String[] signature = SIGNATURES.getOrDefault(code, "s:").split(":", -1);
        int session = 0;
        List<Object> arguments = new ArrayList<>();
        for (char letter : signature[0].toCharArray()) {
            switch (letter) {
                case 's': session = data.readInt(); break;
                case 'i': arguments.add(data.readInt()); break;
                case 'f': arguments.add(data.readFloat()); break;
                case 'z': arguments.add(data.readInt() != 0); break;
                case 't': arguments.add(data.readString()); break;
                case 'T': arguments.add(Arrays.asList(data.createStringArray())); break;
                case 'I': arguments.add(Arrays.toString(data.createIntArray())); break;
                case 'B': arguments.add(Arrays.toString(data.createByteArray())); break;
                case 'b': arguments.add(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null); break;
                default: arguments.add(data.readStrongBinder()); break;
            }
        }
        calls.add(new Call(code, session, arguments));
        reply.writeNoException();
        Object answer = answers.get(code);
        switch (signature[1]) {
            case "t": reply.writeString((String) answer); break;
            case "i": reply.writeInt(answer != null ? (Integer) answer : 0); break;
            case "z": reply.writeInt(Boolean.TRUE.equals(answer) ? 1 : 0); break;
            case "L": reply.writeStringList(answer != null ? (List<String>) answer : new ArrayList<>()); break;
            default: break;
        }
        return true;
    }
}
