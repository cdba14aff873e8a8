#!/bin/sh
# Launch script of a Java app bundle: runs the Java stub beside it, which reads Contents/Info.plist.
exec "${0%/*}/JavaApp.bin" "$@"
