/*
 * Loads a PKCS#11 driver library through the IAIK wrapper and tracks one active slot for the rest
 * of the program. LoadDll must run first, because every other method that touches module fails
 * while it is still null. ConnectToken and isTokenOnSlot both choose the first slot that holds a
 * token and store it as ActiveSlot. ConnectTokenWithActiveSlot and TokenRemoveListener then read
 * that slot back. Both listeners block the calling thread until the driver reports a slot event,
 * and DestroyModule ends the library's use.
 */
package lorlaTix.token;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TokenEnvironment {
    //PKCS11 properties
    private Module module;
    /**
     * Null until ConnectToken, isTokenOnSlot or SetSlotActive sets it, and null again after
     * ClearSlotActive.
     */
    private Slot ActiveSlot;
    //Constructor
    public TokenEnvironment(){
        //Do nothing at constructor
    }
    /**
     * Returns a one-element list holding dll when a file exists at that path, otherwise an empty
     * list; it does not check that the file is a loadable library.
     */
    public ArrayList<String> FindAvailableDriver(String dll){
        ArrayList<String> AvailableDll = new ArrayList<>();
        //Configure path to pkcs11 dll
        File file = new File(dll);
        if(file.exists())AvailableDll.add(dll);
        return AvailableDll;
    }
    /**
     * Each call replaces module, so call DestroyModule on the previous one first if a different
     * driver is loaded.
     */
    public void LoadDll(String ProviderDll) throws IOException, TokenException{
        //Import pkcs11 driver
        module = Module.getInstance(ProviderDll);
        //Initialize PKCS11
        module.initialize(new DefaultInitializeArgs());
    }
    public Token ConnectToken(){
        Token TokenInSlot = null;
        //Get slots from token
        try{
            // Every call waits one second before it lists slots, so ConnectToken never returns
            // faster than that.
            Thread.sleep(1000L);
        }catch(InterruptedException ex){
            ex.printStackTrace();
            // Restores the interrupt flag so code further up can still see it; the slot lookup
            // below runs anyway.
            Thread.currentThread().interrupt();
        }
        try{
            Slot[] slotsWithToken = module.getSlotList(Module.SlotRequirement.TOKEN_PRESENT);
            // With no token present it returns null and leaves ActiveSlot unchanged, so a slot
            // chosen earlier stays active.
            if(slotsWithToken.length < 1) return null;
            else ActiveSlot = slotsWithToken[0]; //Use the first slot with a token
            //Connect to token
            TokenInSlot = new Token(ActiveSlot);
            
        }catch(TokenException e){
            return null;
        }
        return TokenInSlot;
    }
    //Connect to the token using the active slot
    public Token ConnectTokenWithActiveSlot() throws TokenException{
        // Does no slot search of its own and relies on an earlier call having set ActiveSlot.
        return new Token(this.ActiveSlot);
    }
    public boolean TokenRemoveListener(){
        Slot slot;
        try{
            //false: block until a slot event (a driver without slot events, like SoftHSM2, throws at once)
            slot = module.waitForSlotEvent(false, null);
            //Check active slot and listen slot
            if(ActiveSlot.equals(slot)){
                // The result is true only when the slot named in the event is the active one; an
                // event on any other slot, or a TokenException, gives false.
                return true;
            }else return false;
        }catch(TokenException e){
            return false;
        }
    }
    public boolean TokenInsertListener(){
        try{
            //false: block until a slot event
            module.waitForSlotEvent(false, null);
            // Any slot event on any slot counts, so this returns true without checking which slot
            // changed.
            return true;
        }catch(TokenException e){
            return false;
        }
    }
    public void ClearSlotActive(){
        this.ActiveSlot = null;
    }
    public boolean isSlotActive(){
        if(this.ActiveSlot != null)return true;
        return false;
    }
    public void SetSlotActive(Slot sl){
        ActiveSlot = sl;
    }
    public boolean isTokenOnSlot(){
        //Get slots from token
        try{
            Slot[] slotsWithToken = module.getSlotList(Module.SlotRequirement.TOKEN_PRESENT);
            if(slotsWithToken.length > 0){
                // Besides answering, this replaces the active slot with the first slot that holds
                // a token.
                this.SetSlotActive(slotsWithToken[0]);
                return true;
            }else return false;
        }catch(TokenException e){
            return false;
        }
    }
    public Slot[] getSlotsList(){
        Slot[] slotsWithToken = null;
        //Get slots from token
        try{
            slotsWithToken = module.getSlotList(Module.SlotRequirement.TOKEN_PRESENT);
        }catch(TokenException e){
            e.printStackTrace();
        }
        // Stays null when listing fails, so callers must check for null before using the result.
        return slotsWithToken;
    }
    public Slot getSlotWithTokenSerial(String tokenSerial){
        Slot[] slotList = this.getSlotsList();
        Slot slot = null;
        for(int j = 0; slotList != null && j < slotList.length; j++){
            try{
                // PKCS#11 pads serial numbers with trailing spaces, so they are trimmed first; for
                // example, "1234" followed by twelve blanks then matches "1234". A slot whose
                // token info can't be read is skipped, and the search goes on.
                if(slotList[j].getToken().getTokenInfo().getSerialNumber().trim().equals(tokenSerial)){
                    slot = slotList[j];
                    break;
                }
            }catch(TokenException e){
                e.printStackTrace();
            }
        }
        return slot;
    }
    public void DestroyModule(){
        try{
            // Any Throwable is swallowed, including the one thrown when module was never loaded,
            // so this call never fails.
            module.finalize(null);
        }catch(Throwable t){}
    }
}
