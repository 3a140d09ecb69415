/*
 * A kept message: its code, its text, and whether it counts as an error.
 */
package unnamed;

import lombok.AllArgsConstructor;
import lombok.Getter;

import lorlerix.analysis.utils.MessageCode;

/**
 * A message kept by ViaLogger.
 */
@Getter
@AllArgsConstructor
public class MessagesEntry {
    final MessageCode code;
    private final String message;
    private final boolean error;
}
