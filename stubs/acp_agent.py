#!/usr/bin/env python3
"""A stand-in ACP coding agent for tests and the example: no real coding agent
can run here (they need their makers' sign-in and servers); it does the work
its prompt names, for real, on the files of its cwd.

Usage: python3 acp_agent.py [SESSIONS_DIR] [--flags]. Prompt lines: write PATH TEXT,
run CMD, plan A; B, think T, wait SECS, exit CODE MSG, stop REASON, /echo WORDS.
"""
import json, os, re, signal, subprocess, sys, tempfile, threading, uuid

if "--version" in sys.argv:
    sys.exit(print("acp-agent-stub 1.0"))
ARGS = [a for a in sys.argv[1:] if not a.startswith("--")]
DIR = ARGS[0] if ARGS else os.path.join(tempfile.gettempdir(), "acp-stub-sessions")
CONFIG = [  # id, name, category, [(value, name)], default
    ("mode", "Mode", "mode", [("default", "Ask first"), ("full", "Full access")], "default"),
    ("model", "Model", "model", [("stub-small", "Stub small"), ("stub-large", "Stub large")], "stub-small"),
    ("effort", "Effort", "thought_level", [("low", "Low"), ("medium", "Medium"), ("high", "High")], "medium"),
]
PERMISSION_OPTIONS = [{"optionId": "allow", "name": "Allow", "kind": "allow_once"},
                      {"optionId": "always", "name": "Always allow", "kind": "allow_always"},
                      {"optionId": "reject", "name": "Reject", "kind": "reject_once"}]
COMMANDS = [{"name": "echo", "description": "Repeat the words", "input": {"hint": "words"}}]
out_lock, state_lock = threading.Lock(), threading.Lock()
pending = {}   # id of our own request -> [Event, result]
sessions = {}  # sessionId -> {sessionId, cwd, config, turns} as stored, + "_cancel", "_announced"


class RpcError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def log(*words):
    print("acp_agent:", *words, file=sys.stderr, flush=True)


def send(msg):
    line = json.dumps(msg, ensure_ascii=False) + "\n"
    with out_lock:
        sys.stdout.write(line)
        sys.stdout.flush()


def notify(sid, update):
    send({"jsonrpc": "2.0", "method": "session/update", "params": {"sessionId": sid, "update": update}})


def config_options(s):
    return [{"id": i, "name": n, "category": c, "type": "select", "currentValue": s["config"][i],
             "options": [{"value": v, "name": vn, "description": f"{n}: {vn}"} for v, vn in opts]}
            for i, n, c, opts, _ in CONFIG]


def file_of(sid):
    if not isinstance(sid, str) or not re.fullmatch(r"\w[\w.-]*", sid):
        raise RpcError(-32002, "Resource not found")
    return os.path.join(DIR, sid + ".json")


def save(s):
    path = file_of(s["sessionId"])
    with state_lock, open(path + ".tmp", "w") as f:
        json.dump({k: v for k, v in s.items() if k[0] != "_"}, f, ensure_ascii=False)
    os.replace(path + ".tmp", path)


def session(sid, cwd=None):
    with state_lock:
        if sid not in sessions:
            try:
                with open(file_of(sid)) as f:
                    sessions[sid] = dict(json.load(f), _cancel=threading.Event(), _announced=False)
            except (OSError, ValueError):
                raise RpcError(-32002, "Resource not found")
        if cwd:
            sessions[sid]["cwd"] = cwd
        return sessions[sid]


def announce(s):
    if not s["_announced"]:
        s["_announced"] = True
        notify(s["sessionId"], {"sessionUpdate": "available_commands_update", "availableCommands": COMMANDS})


def set_config(s, cid, value):
    values = {i: [v for v, _ in o] for i, _, _, o, _ in CONFIG}
    if value not in values.get(cid, ()):
        raise RpcError(-32602, f"Unknown config option or value: {cid}={value}")
    s["config"][cid] = value
    save(s)


def run(command, cwd, cancel):
    """Run in the shell, 60 s at most: (output, exit code or None on timeout or 'cancelled')."""
    with tempfile.TemporaryFile() as buf:
        proc = subprocess.Popen(command, shell=True, cwd=cwd, stdin=subprocess.DEVNULL, stdout=buf,
                                stderr=subprocess.STDOUT, start_new_session=True)
        for _ in range(1200):
            if proc.poll() is not None or cancel.wait(0.05):
                break
        code = proc.poll()
        if code is None:
            os.killpg(proc.pid, signal.SIGKILL)
            proc.wait()
            code = "cancelled" if cancel.is_set() else None
        buf.seek(0)
        return buf.read().decode(errors="replace") + ("\n(timed out after 60 s)" if code is None else ""), code


def prompt(p):
    s = session(p.get("sessionId"))
    sid, cwd, cancel = s["sessionId"], s["cwd"], s["_cancel"]  # the reader made _cancel fresh
    announce(s)
    blocks = p.get("prompt") or []
    text = ([b.get("text", "") for b in blocks if b.get("type") == "text"] or [""])[-1]
    updates, reply = [], []

    def up(update):
        updates.append(update)
        notify(sid, update)

    def say(*parts):
        for part in parts:
            reply.append(part)
            up({"sessionUpdate": "agent_message_chunk", "content": {"type": "text", "text": part}})

    def done(tid, status, **more):
        up({"sessionUpdate": "tool_call_update", "toolCallId": tid, "status": status, **more})

    def allowed(call):  # -> "allow", "reject" or "cancelled"
        if s["config"]["mode"] == "full" or call["kind"] in s.setdefault("_always", set()):
            return "allow"
        rid = "perm-" + uuid.uuid4().hex[:12]
        slot = pending[rid] = [threading.Event(), None]
        send({"jsonrpc": "2.0", "id": rid, "method": "session/request_permission",
              "params": {"sessionId": sid, "toolCall": call, "options": PERMISSION_OPTIONS}})
        while not slot[0].wait(0.05) and not cancel.is_set():
            pass
        pending.pop(rid, None)
        outcome = (slot[1] or {}).get("outcome") or {}
        if cancel.is_set() or outcome.get("outcome") != "selected":
            return "cancelled"
        if outcome.get("optionId") == "always":  # allow_always: this kind is not asked again this session
            s["_always"].add(call["kind"])
        return "allow" if outcome.get("optionId") in ("allow", "always") else "reject"

    def turn():
        if pics := sum(b.get("type") == "image" for b in blocks):
            say(f"I see {pics} picture(s).")
        for line in filter(None, (l.strip() for l in text.splitlines())):
            if cancel.is_set():
                return "cancelled"
            word, _, rest = line.partition(" ")
            rest = rest.strip()
            if word in ("write", "run") and rest:
                tid = "call-" + uuid.uuid4().hex[:12]
                if word == "write":
                    name, _, body = rest.partition(" ")
                    full = os.path.normpath(os.path.join(cwd, os.path.expanduser(name)))
                    call = {"title": f"Write {name}", "kind": "edit", "locations": [{"path": full}]}
                else:
                    name, call = rest, {"title": rest, "kind": "execute", "rawInput": {"command": rest}}
                call = {"toolCallId": tid, **call, "status": "pending"}
                up({"sessionUpdate": "tool_call", **call})
                verdict = allowed(call)
                if verdict != "allow":
                    done(tid, "failed")
                    if verdict == "cancelled":
                        return "cancelled"
                    say(f"Not allowed to {word} {name}.")
                elif word == "write":
                    try:
                        old = open(full).read() if os.path.isfile(full) else None
                        os.makedirs(os.path.dirname(full), exist_ok=True)
                        with open(full, "w") as f:
                            f.write(body + "\n")
                        done(tid, "completed",
                             content=[{"type": "diff", "path": full, "oldText": old, "newText": body + "\n"}])
                    except OSError as e:
                        done(tid, "failed")
                        say(f"Could not write {name}: {e.strerror}.")
                else:
                    output, code = run(rest, cwd, cancel)
                    if code == "cancelled":
                        done(tid, "failed")
                        return "cancelled"
                    done(tid, "completed", rawOutput={"output": output, "exitCode": code},
                         content=[{"type": "content", "content": {"type": "text", "text": output}}])
            elif word == "plan" and rest:
                up({"sessionUpdate": "plan", "entries": [
                    {"content": e.strip(), "priority": "medium", "status": "pending"}
                    for e in rest.split(";") if e.strip()]})
            elif word == "think" and rest:
                up({"sessionUpdate": "agent_thought_chunk", "content": {"type": "text", "text": rest}})
            elif word == "wait" and re.fullmatch(r"\d+\.?\d*|\.\d+", rest):
                cancel.wait(float(rest))
            elif word == "exit" and re.fullmatch(r"-?\d+( .*)?", rest):
                code, _, message = rest.partition(" ")
                print(message, file=sys.stderr, flush=True)
                with out_lock:
                    os._exit(int(code))
            elif word == "stop" and rest:
                return rest
            elif word == "/echo":
                say(rest)
            else:
                say("You said: ", line)
        return "cancelled" if cancel.is_set() else "end_turn"

    reason = turn()
    s["turns"].append({"prompt": text, "updates": updates})
    save(s)
    used = len(json.dumps(s["turns"])) // 4  # the whole history counts as context
    notify(sid, {"sessionUpdate": "usage_update", "used": used, "size": 200000,
                 "cost": {"amount": round(used * 3e-6, 6), "currency": "USD"}})
    return {"stopReason": reason, "usage": {"inputTokens": len(text.split()),
                                            "outputTokens": len("".join(reply).split()), "cachedReadTokens": 0}}


def new_session(p):
    if os.environ.get("STUB_AGENT_AUTH_REQUIRED"):
        raise RpcError(-32000, "Authentication required")
    sid = str(uuid.uuid4())
    s = sessions[sid] = {"sessionId": sid, "cwd": p.get("cwd") or os.getcwd(), "turns": [],
                         "config": {i: d for i, _, _, _, d in CONFIG}, "_cancel": threading.Event(),
                         "_announced": False}
    save(s)
    return {"sessionId": sid, "configOptions": config_options(s)}


def load_session(p, replay=True):
    s = session(p.get("sessionId"), p.get("cwd"))
    for t in list(s["turns"]) if replay else []:
        notify(s["sessionId"], {"sessionUpdate": "user_message_chunk", "content": {"type": "text", "text": t["prompt"]}})
        for update in t["updates"]:
            notify(s["sessionId"], update)
    return {"configOptions": config_options(s)}


def authenticate(p):
    if os.environ.get("STUB_AGENT_AUTH_REQUIRED"):
        raise RpcError(-32000, "stub-login is not available")
    return {}


def set_mode(p):
    set_config(session(p.get("sessionId")), "mode", p.get("modeId"))
    notify(p["sessionId"], {"sessionUpdate": "current_mode_update", "currentModeId": p["modeId"]})
    return {}


def set_config_option(p):
    s = session(p.get("sessionId"))
    set_config(s, p.get("configId"), p.get("value"))
    return {"configOptions": config_options(s)}


METHODS = {
    "initialize": lambda p: {
        "protocolVersion": 1,
        "agentCapabilities": {"loadSession": True, "promptCapabilities": {"image": True},
                              "sessionCapabilities": {"resume": {}}},
        "authMethods": [{"id": "stub-login", "name": "Sign in", "description": None}]},
    "authenticate": authenticate, "session/new": new_session, "session/load": load_session,
    "session/resume": lambda p: load_session(p, replay=False), "session/prompt": prompt,
    "session/set_config_option": set_config_option, "session/set_mode": set_mode,
    "session/set_model": lambda p: set_config(session(p.get("sessionId")), "model", p.get("modelId")) or {},
}


def handle(msg):
    method, params, rid = msg["method"], msg.get("params") or {}, msg["id"]
    try:
        if method not in METHODS:
            raise RpcError(-32601, "Method not found")
        result = METHODS[method](params)
    except Exception as e:
        if not isinstance(e, RpcError):
            log(f"{method} failed: {e!r}")
        error = {"code": getattr(e, "code", -32603), "message": str(e)}
        return send({"jsonrpc": "2.0", "id": rid, "error": error})
    send({"jsonrpc": "2.0", "id": rid, "result": result})
    if method in ("session/new", "session/load", "session/resume"):
        announce(session(result.get("sessionId") or params.get("sessionId")))


def main():
    os.makedirs(DIR, exist_ok=True)
    for line in sys.stdin:
        try:
            msg = json.loads(line)
        except ValueError:
            msg = None
        if not isinstance(msg, dict):
            log("not a JSON-RPC message:", line.strip()[:200])
        elif "method" not in msg:  # the client's answer to one of our requests
            slot = pending.get(msg.get("id"))
            if slot:
                slot[1] = msg.get("result")
                slot[0].set()
        elif "id" in msg:
            if msg["method"] == "session/prompt":  # fresh cancel flag now, so a cancel read next counts
                try:
                    session((msg.get("params") or {}).get("sessionId"))["_cancel"] = threading.Event()
                except RpcError:
                    pass
            threading.Thread(target=handle, args=(msg,), daemon=True).start()
        elif msg["method"] == "session/cancel":
            s = sessions.get((msg.get("params") or {}).get("sessionId"))
            if s:
                s["_cancel"].set()
    for s in list(sessions.values()):  # client gone: end running turns, let their answers out
        s["_cancel"].set()
    for t in threading.enumerate():
        if t is not threading.current_thread():
            t.join(2)
    with out_lock:
        os._exit(0)


if __name__ == "__main__":
    main()
