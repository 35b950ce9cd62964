/*
 * Exposes NativeDiagnostics to the web layer. On load it saves records of earlier process exits.
 * Its methods return the stored records, remove the ones acknowledged by id, and report device
 * details, resolving with an empty object if that fails.
 */
package ir.galdedor.radif;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Diagnostics") public class DiagnosticsPlugin extends Plugin {
    @Override public void load(){NativeDiagnostics.collectExits(getContext());}
    @PluginMethod public void pending(PluginCall call){JSObject result=new JSObject();result.put("records",NativeDiagnostics.pending(getContext()));call.resolve(result);}
    /**
     * A call without ids uses an empty array, so nothing is removed.
     */
    @PluginMethod public void acknowledge(PluginCall call){NativeDiagnostics.ack(getContext(),call.getArray("ids",new JSArray()));call.resolve();}
    @PluginMethod public void environment(PluginCall call){try{call.resolve(JSObject.fromJSONObject(NativeDiagnostics.environment(getContext())));}catch(Exception e){call.resolve(new JSObject());}}
}
