/*
 * Onboarding steps share this interface: evaluate hands a step to a listener that shows it, and
 * ActionListener receives the step to run next with its payload. Adapter, registered in
 * ChatModel.GSON, writes an action's own fields plus its type name and reads one back into the
 * class that type names.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcelable;

import com.aldevex.chat.exceptions.ChatPermissionException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A step of the onboarding conversation, as the server's JSON gives it: {"type": "MESSAGE", ...}.
 * Actions parcel as that JSON (ChatModel.GSON).
 */
public interface OnBoardingAction extends Parcelable {

    enum ActionType {
        ACTION_SHEET, BUTTON, CHOOSE_AUTH_TYPE, MESSAGE, REQUEST, USER_INPUT, STACKED_BUTTONS, TERMINATOR, WAIT_FOR_FIRST_LAUNCH_DETAILS
    }

    interface ActionListener {
        void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress);
    }

    ActionType getType();

    /** Starts this action: the listener shows it. */
    void evaluate(JsonElement payload, ActionListener listener) throws ChatPermissionException;

    /** Reads an action by its "type" and writes it with its type. */
    class Adapter implements JsonSerializer<OnBoardingAction>, JsonDeserializer<OnBoardingAction> {
        @Override
        public JsonElement serialize(OnBoardingAction src, Type t, JsonSerializationContext c) {
            // Serializing by the concrete class keeps its fields and avoids calling this adapter
            // again for the interface type.
            JsonObject json = c.serialize(src, src.getClass()).getAsJsonObject();
            // Added last, so it replaces any "type" the object's own fields wrote.
            json.addProperty("type", src.getType().name());
            return json;
        }

        @Override
        public OnBoardingAction deserialize(JsonElement json, Type t, JsonDeserializationContext c) {
            Class<? extends OnBoardingAction> type;
            // A missing "type" or a name not in ActionType throws instead of returning an action.
            switch (ActionType.valueOf(json.getAsJsonObject().get("type").getAsString())) {
                // Both names read into the same sheet class.
                case ACTION_SHEET:
                case CHOOSE_AUTH_TYPE:
                    type = OnBoardingActionSheet.class;
                    break;
                case BUTTON:
                    type = OnBoardingButtons.class;
                    break;
                case STACKED_BUTTONS:
                    type = OnBoardingStackedButtons.class;
                    break;
                case MESSAGE:
                    type = OnBoardingMessage.class;
                    break;
                case USER_INPUT:
                    type = OnBoardingUserInput.class;
                    break;
                case WAIT_FOR_FIRST_LAUNCH_DETAILS:
                    type = OnBoardingWaitForFirstLaunch.class;
                    break;
                // REQUEST and TERMINATOR, the remaining types, both become OnBoardingRequest.
                default:
                    type = OnBoardingRequest.class;
            }
            // The concrete class is not registered here, so Gson reads it field by field.
            return c.deserialize(json, type);
        }
    }
}
