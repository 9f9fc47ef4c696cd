# Maven puts no aar on a class path and has no Android resource step: this unpacks each aar's classes into
# target/classes, links the app's and the aars' resources with Debian's aapt into target/app.apk, and compiles
# the R classes (the committed one for the app, generated ones for the libraries).
set -e
cd target
rm -rf aarx gen && mkdir -p aarx gen classes
res= pkgs=
for a in aar/*.aar; do
    d=aarx/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    if [ -d "$d/res" ]; then
        # aapt wants ids as items and knows no API 31 attributes.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J gen -F app.apk
rm gen/com/privonia/remote/R.java
javac -nowarn -d classes $(find gen ../src/main/java -name '*.java')
